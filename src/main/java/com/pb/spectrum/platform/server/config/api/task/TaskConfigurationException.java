package com.pb.spectrum.platform.server.config.api.task;

/**
 * Thrown when a scheduled task cannot be found or configured.
 */
public class TaskConfigurationException extends Exception {
    public TaskConfigurationException(String message) {
        super(message);
    }
}
