package com.pb.spectrum.api.scheduling;

/**
 * Thrown when a schedule cannot be read or a task cannot be scheduled.
 */
public class ScheduleException extends Exception {
    public ScheduleException(String message) {
        super(message);
    }

    public ScheduleException(String message, Throwable cause) {
        super(message, cause);
    }
}
