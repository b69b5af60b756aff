package com.pb.spectrum.platform.server.common.logging;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets logger levels on the logging backend, java.util.logging (commons-logging and slf4j both
 * write to it). Level names are those of log4j (TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF, ALL)
 * or of java.util.logging; "DEFAULT" or null clears the logger's own level.
 */
public class LogManager {
    /** java.util.logging keeps loggers weakly; a logger with a level set is kept here. */
    private static final Map<String, Logger> CONFIGURED = new ConcurrentHashMap<String, Logger>();

    static {
        // The root handlers let through whatever a logger lets through.
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            handler.setLevel(Level.ALL);
        }
    }

    public void setLogLevel(String loggerName, String level) {
        Logger logger = Logger.getLogger(loggerName);
        Level julLevel = toLevel(level);
        logger.setLevel(julLevel);
        if (julLevel == null) {
            CONFIGURED.remove(loggerName);
        } else {
            CONFIGURED.put(loggerName, logger);
        }
    }

    private static Level toLevel(String level) {
        if (level == null || "DEFAULT".equalsIgnoreCase(level)) {
            return null;
        }
        switch (level.toUpperCase(Locale.ROOT)) {
            case "TRACE":
                return Level.FINEST;
            case "DEBUG":
                return Level.FINE;
            case "WARN":
                return Level.WARNING;
            case "ERROR":
            case "FATAL":
                return Level.SEVERE;
            default:
                return Level.parse(level.toUpperCase(Locale.ROOT));
        }
    }
}
