package com.pb.spectrum.api.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the entity a metadata persister serves and the graph transitions it brings.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityMetadataPersister {
    Class<?> entityClass();

    String entityName() default "*";

    MetadataTransition[] transitions() default {};
}
