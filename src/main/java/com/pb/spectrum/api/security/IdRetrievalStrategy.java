package com.pb.spectrum.api.security;

/**
 * Gives the secured-entity id of an item of a collection being filtered.
 */
@FunctionalInterface
public interface IdRetrievalStrategy {

    String getId(Object item);
}
