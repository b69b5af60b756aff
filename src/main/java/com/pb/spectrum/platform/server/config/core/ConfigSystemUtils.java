/*
 * Holds three directory settings, each looked up once through the inherited getPath by its key
 * when the class is first initialized.
 */
package com.pb.spectrum.platform.server.config.core;

import com.pb.spectrum.platform.server.common.CommonSystemUtils;

/**
 * System properties for Configuration
 */
public class ConfigSystemUtils extends CommonSystemUtils {

    /**
     * These are static finals, so each value is fixed after class initialization.
     */
    public static final String EXPORTS_DIR = getPath("g1.server.exports.dir");
    public static final String IMPORT_ARCHIVE_DIR = getPath("g1.server.import.archive.dir");
    public static final String IMPORT_ERROR_DIR = getPath("g1.server.import.error.dir");

}
