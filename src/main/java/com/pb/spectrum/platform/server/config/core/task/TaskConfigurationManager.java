/*
 * Declares the operations for reading, creating, updating, enabling and removing GeneralTask
 * records; the methods that change a task's schedule may also throw ScheduleException.
 */
package com.pb.spectrum.platform.server.config.core.task;

import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationProvider;

import java.util.List;

/**
 * The management interface for {@link GeneralTask}s.
 */
public interface TaskConfigurationManager extends TaskConfigurationProvider {
	/**
	 * ACL type name under which task permissions are registered and checked; the implementation
	 * uses it in its permission expressions and access-control entries.
	 */
	public static final String TASK_ACL_TYPE = "Platform.Scheduled Task";
	
	List<GeneralTask> getTasks(String conditionType) throws TaskConfigurationException;

    GeneralTask getTask(String id) throws TaskConfigurationException;

    void removeTask(String id) throws TaskConfigurationException, ScheduleException;

    GeneralTask updateTask(GeneralTask task) throws TaskConfigurationException, ScheduleException;

    boolean enableTask(String id) throws TaskConfigurationException, ScheduleException;
	
    GeneralTask addTask(String name, String userName, String conditionType, String runnableType, String scheduleXml, String runnableXml, boolean isEnabled) throws TaskConfigurationException, ScheduleException;
	List<GeneralTask> getAllTasks() throws TaskConfigurationException;
	/**
	 * Reports whether a task with the given name exists; unlike the other lookups, it declares no
	 * checked exception.
	 */
	public boolean isTaskExist(String taskName);
}
