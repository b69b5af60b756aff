package com.pb.spectrum.api.audit.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose every call is written to the audit log. objectId and objectType are SpEL
 * over the method parameters (by name) when they start with '#', literals otherwise.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Audit {

    String module();

    AuditLogger.Level level();

    String event();

    /** When true, a call ending in an exception is logged at ERROR level. */
    boolean exceptionConvertsToError();

    String objectId();

    String objectType();

    String[] tags() default {};
}
