package com.pb.spectrum.platform.server.config.api.task;

import com.pb.spectrum.api.scheduling.ScheduleException;

import java.util.Date;

/**
 * The scheduled tasks, as the runtime's scheduler uses them.
 */
public interface TaskConfigurationProvider {
    void taskExecuted(String id, Date lastRun);

    boolean disableTask(String id) throws TaskConfigurationException, ScheduleException;
}
