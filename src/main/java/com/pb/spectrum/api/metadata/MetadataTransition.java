/*
 * One transition inside an EntityMetadataPersister's transitions list. The empty target allows it
 * only as a member value, and by default it steers both walks, at the tail, followed.
 */
package com.pb.spectrum.api.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A graph transition, written as "fromLabel-[relationshipType]->toLabel" or
 * "fromLabel<-[relationshipType]-toLabel", hops chained.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface MetadataTransition {
    String transition();

    TransitionType type() default TransitionType.Both;

    TransitionPosition position() default TransitionPosition.Tail;

    Inclusion inclusion() default Inclusion.Include;

    String[] labels() default {};
}
