package com.pb.spectrum.api.fileserver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a file server class. The label names its connection type; an internal server gets a
 * read-only connection of its own and is not listed as a connection type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StreamServer {

    String name();

    String label();

    boolean isInternal() default false;
}
