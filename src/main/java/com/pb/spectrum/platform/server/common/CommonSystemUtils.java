package com.pb.spectrum.platform.server.common;

import java.io.File;

/**
 * System properties of the server.
 */
public class CommonSystemUtils {
    /**
     * The server's version as shown to users.
     */
    public static final String DISPLAY_VERSION = "1.0.0";

    /**
     * The server's version, as told to its remote servers.
     */
    public static final String VERSION = DISPLAY_VERSION;

    /**
     * The server's home folder; relative paths of the other directory properties resolve against it.
     */
    public static final String SERVER_HOME_PROPERTY = "g1.server.home";

    /**
     * The directory of the installed modules, the value of ${module.dir} in imported dataflows.
     */
    public static final String MODULES_DIR = getPath("g1.server.modules.dir");

    /**
     * The server's path to a directory named by a system property, or null when the property is unset.
     */
    protected static String getPath(String property) {
        String value = System.getProperty(property);
        if (value == null) {
            return null;
        }
        File file = new File(value);
        String home = System.getProperty(SERVER_HOME_PROPERTY);
        if (!file.isAbsolute() && home != null) {
            file = new File(home, value);
        }
        return file.getAbsolutePath();
    }
}
