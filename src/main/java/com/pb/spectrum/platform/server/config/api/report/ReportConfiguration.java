/*
 * An immutable holder for the system report options: whether to store snapshots, whether to
 * archive and whether to overwrite existing archives, the default output format, a
 * filename-template bitmask and the archive path. The constructor fixes every value, and the
 * getters only read them back.
 */
package com.pb.spectrum.platform.server.config.api.report;

import java.io.Serializable;

/**
 * The system report options.
 */
public class ReportConfiguration implements Serializable {
    private final boolean storeSnapshot;
    private final boolean archiveReport;
    private final boolean archiveOverwriteExisting;
    private final String defaultOutputFormat;
    /**
     * Bit flags for the archive filename template. They are kept as one int and are not
     * interpreted in this class.
     */
    private final int archiveOutputFilenameTemplateBitmask;
    private final String archivePath;

    /**
     * Arguments are stored as given, with no checks, so null strings pass straight through to the
     * getters.
     */
    public ReportConfiguration(boolean storeSnapshot, boolean archiveReport, boolean archiveOverwriteExisting,
                               String defaultOutputFormat, int archiveOutputFilenameTemplateBitmask, String archivePath) {
        this.storeSnapshot = storeSnapshot;
        this.archiveReport = archiveReport;
        this.archiveOverwriteExisting = archiveOverwriteExisting;
        this.defaultOutputFormat = defaultOutputFormat;
        this.archiveOutputFilenameTemplateBitmask = archiveOutputFilenameTemplateBitmask;
        this.archivePath = archivePath;
    }

    public boolean getStoreSnapshot() {
        return storeSnapshot;
    }

    public boolean getArchiveReport() {
        return archiveReport;
    }

    public boolean getArchiveOverwriteExisting() {
        return archiveOverwriteExisting;
    }

    public String getDefaultOutputFormat() {
        return defaultOutputFormat;
    }

    public int getArchiveOutputFilenameTemplateBitmask() {
        return archiveOutputFilenameTemplateBitmask;
    }

    public String getArchivePath() {
        return archivePath;
    }
}
