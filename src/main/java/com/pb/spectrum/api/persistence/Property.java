package com.pb.spectrum.api.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a persistent field. A converter other than the FieldConverter interface itself turns the
 * value into its stored form and back.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {
    String name();

    @SuppressWarnings("rawtypes")
    Class<? extends FieldConverter> converter() default FieldConverter.class;
}
