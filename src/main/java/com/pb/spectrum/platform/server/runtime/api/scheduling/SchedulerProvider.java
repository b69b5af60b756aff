package com.pb.spectrum.platform.server.runtime.api.scheduling;

import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;

import java.util.Date;

/**
 * The runtime's scheduler of tasks.
 */
public interface SchedulerProvider {
    void addTask(TaskSchedule schedule) throws ScheduleException;

    /**
     * Does nothing for a task that is not scheduled.
     */
    void deleteTask(GeneralTask task) throws ScheduleException;

    Date getNextFireTime(GeneralTask task) throws ScheduleException;
}
