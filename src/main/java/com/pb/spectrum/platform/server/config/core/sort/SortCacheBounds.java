/*
 * Immutable pair of upper and lower limits for a single sort cache size.
 */
package com.pb.spectrum.platform.server.config.core.sort;

import java.io.Serializable;

/**
 * The bounds of one sort cache size.
 */
public class SortCacheBounds implements Serializable {
    private final int max;
    private final int min;

    /**
     * Argument order is max then min, so new SortCacheBounds(100, 10) gives max 100 and min 10.
     */
    public SortCacheBounds(int max, int min) {
        this.max = max;
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }
}
