package com.pb.spectrum.platform.server.runtime.api.scheduling;

import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;

/**
 * A task handed to the scheduler with its schedule; newTask is false when stored tasks are
 * scheduled again at start.
 */
public class TaskSchedule {
    private final GeneralTask task;
    private final ScheduleCondition condition;
    private final boolean newTask;

    public TaskSchedule(GeneralTask task, ScheduleCondition condition) {
        this(task, condition, true);
    }

    public TaskSchedule(GeneralTask task, ScheduleCondition condition, boolean newTask) {
        this.task = task;
        this.condition = condition;
        this.newTask = newTask;
    }

    public GeneralTask getTask() {
        return task;
    }

    public ScheduleCondition getCondition() {
        return condition;
    }

    public boolean isNewTask() {
        return newTask;
    }
}
