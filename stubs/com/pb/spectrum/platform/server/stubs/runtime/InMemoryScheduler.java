// Stands in for the runtime's scheduler (SchedulerProvider): keeps the tasks it is handed with their
// schedules in memory and computes each enabled task's next run from its schedule; it runs nothing.
package com.pb.spectrum.platform.server.stubs.runtime;

import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.runtime.api.scheduling.SchedulerProvider;
import com.pb.spectrum.platform.server.runtime.api.scheduling.TaskSchedule;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryScheduler implements SchedulerProvider {
    private final Map<String, TaskSchedule> schedules = new ConcurrentHashMap<String, TaskSchedule>();

    @Override
    public void addTask(TaskSchedule schedule) {
        schedules.put(schedule.getTask().getId(), schedule);
    }

    @Override
    public void deleteTask(GeneralTask task) {
        schedules.remove(task.getId());
    }

    @Override
    public Date getNextFireTime(GeneralTask task) {
        TaskSchedule schedule = schedules.get(task.getId());
        if (schedule == null || !schedule.getTask().isEnabled()) {
            return null;
        }
        return schedule.getCondition().getNextFireTime(new Date());
    }

    public boolean isScheduled(String taskId) {
        return schedules.containsKey(taskId);
    }
}
