/*
 * A logger's level setting as a node entity keyed by logger name, with a display label. Only the
 * level can change after construction; name and label have no setters, so an instance made with
 * the no-argument constructor keeps them null.
 */
package com.pb.spectrum.platform.server.config.api.logging;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

/**
 * The level of one logger, shown under a label; the level "DEFAULT" leaves the logger to inherit.
 */
@NodeEntity(name = "LoggingConfiguration")
public class LoggingConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private String logName;
    private String label;
    private String level;

    /**
     * Leaves every field null.
     */
    public LoggingConfiguration() {
    }

    public LoggingConfiguration(String logName, String label, String level) {
        this.logName = logName;
        this.label = label;
        this.level = level;
    }

    public String getLogName() {
        return logName;
    }

    public String getLabel() {
        return label;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return "LoggingConfiguration[" + logName + ", " + label + ", " + level + "]";
    }
}
