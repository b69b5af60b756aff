package com.pb.spectrum.platform.server.config.api.sort;

import java.io.Serializable;

/**
 * The sort settings: rows sorted in memory, number of temp files, and whether the temp files are
 * compressed.
 */
public class SortConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int internalCacheSize;
    private final int externalCacheSize;
    private final boolean useCompressedStream;

    public SortConfiguration(int internalCacheSize, int externalCacheSize, boolean useCompressedStream) {
        this.internalCacheSize = internalCacheSize;
        this.externalCacheSize = externalCacheSize;
        this.useCompressedStream = useCompressedStream;
    }

    public int getInternalCacheSize() {
        return internalCacheSize;
    }

    public int getExternalCacheSize() {
        return externalCacheSize;
    }

    public boolean isUseCompressedStream() {
        return useCompressedStream;
    }
}
