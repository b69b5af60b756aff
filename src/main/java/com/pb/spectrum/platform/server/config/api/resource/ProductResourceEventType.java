package com.pb.spectrum.platform.server.config.api.resource;

/**
 * The change a DB resource event tells of.
 */
public enum ProductResourceEventType {
    CREATE, UPDATE, DELETE
}
