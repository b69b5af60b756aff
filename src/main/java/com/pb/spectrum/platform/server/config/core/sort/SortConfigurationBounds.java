/*
 * Immutable holder of two SortCacheBounds, one for the in-memory cache and one for the on-disk
 * cache.
 */
package com.pb.spectrum.platform.server.config.core.sort;

import java.io.Serializable;

/**
 * The bounds of the in-memory and on-disk sort cache sizes.
 */
public class SortConfigurationBounds implements Serializable {
    private final SortCacheBounds inMemory;
    private final SortCacheBounds onDisk;

    /**
     * The first argument is the in-memory bounds and the second the on-disk bounds; the two share
     * one type, so swapping them compiles.
     */
    public SortConfigurationBounds(SortCacheBounds inMemory, SortCacheBounds onDisk) {
        this.inMemory = inMemory;
        this.onDisk = onDisk;
    }

    public SortCacheBounds getInMemory() {
        return inMemory;
    }

    public SortCacheBounds getOnDisk() {
        return onDisk;
    }
}
