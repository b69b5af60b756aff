/*
 * Stores GeneralTask records through the EntityManager, keeps the SchedulerProvider in step with
 * them and guards access with ACL entries of type TASK_ACL_TYPE. The three setters must be called
 * before start, which registers the entity and the ACL type and then schedules every enabled
 * stored task. Each write saves the record first and then deletes or re-adds its scheduler entry.
 * Each read runs a query, drops tasks the caller may not read and fills each task's next-run time
 * from the scheduler. Creating a task adds its access-control entry, and removing one deletes it.
 */
package com.pb.spectrum.platform.server.config.core.task.impl;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.security.acl.domain.SpectrumPermission;
import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.scheduling.ScheduleUnmarshaller;
import com.pb.spectrum.platform.server.config.core.task.TaskConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.scheduling.SchedulerProvider;
import com.pb.spectrum.platform.server.runtime.api.scheduling.TaskSchedule;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=TaskManagerService", description = "Task Manager")
public class TaskConfigurationManagerImpl implements TaskConfigurationManager {

    /**
     * Logger keyed to the interface class rather than this implementation, so log settings for the
     * interface name apply here.
     */
    private static final Log log = LogFactory.getLog(TaskConfigurationManager.class);

    private static final String OBJECT_TYPE = "Task";

    private EntityManager entityManager;

    private SchedulerProvider scheduler;

    private AclConfigurationManager aclConfigurationManager;

    public void setScheduler(SchedulerProvider scheduler) {
        this.scheduler = scheduler;
    }

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setAclConfigurationManager(AclConfigurationManager configMgr) {
        this.aclConfigurationManager = configMgr;
    }

    @SystemMethod
    public void start() {
        // The entity type is registered before scheduleAllTasks queries it, and the ACL type
        // before any permission check on tasks.
        entityManager.registerEntity(GeneralTask.class);

        aclConfigurationManager.registerType(TASK_ACL_TYPE, 15, true);

        scheduleAllTasks();

        log.debug("Started");
    }

    @ManagedOperation(description = "Adds all configured GeneralTasks to the scheduler repository.  If the tasks already exist in the repository, they will be updated/rescheduled.  Affects all schedulers!")
    @Transactional
    public void scheduleAllTasks() {
        try {
            List<GeneralTask> list = queryAllTasks();
            for (GeneralTask task : list) {
                // Disabled tasks stay stored but get no scheduler entry.
                if (!task.isEnabled()) {
                    continue;
                }
                try {
                    ScheduleCondition schedule = ScheduleUnmarshaller.unmarshall(task.getScheduleXml());
                    scheduler.addTask(new TaskSchedule(task, schedule, false));
                } catch (ScheduleException se) {
                    log.warn("Could not add task " + task.getName());
                    log.debug(se.getMessage(), se);
                }
            }
        } catch (Exception e) {
            // Any other error, including a failed query, ends the loop and is only logged, so
            // start still completes.
            log.warn("Error scheduling configured tasks", e);
        }
    }

    public void stop() {
        log.debug("Stopped");
    }

    @ManagedOperation
    public GeneralTask getTask(String id) throws TaskConfigurationException {
        // A null id, a missing record and a task the caller may not read all yield null here and
        // so raise the same not-found exception.
        GeneralTask task = queryTask(id);
        if (task == null) {
            throw new TaskConfigurationException("Task not found for id " + id);
        }
        updateNextRun(task);
        return task;
    }

    @ManagedOperation
    public boolean isTaskExist(String taskName) {
        Select select = entityManager.createStatementBuilder().select(GeneralTask.class).where(StatementBuilder.eq("taskName", taskName));
        List<GeneralTask> tasks = queryTasks(select);
        // True when the name query returns at least one row; a null or empty result gives false.
        if ((tasks != null) && (tasks.size() > 0)) {
            return true;
        } else {
            return false;
        }
    }

    @ManagedOperation
    @ManagedOperationParameters({ @ManagedOperationParameter(description = "name", name = "name"),
            @ManagedOperationParameter(description = "userName", name = "userName"),
            @ManagedOperationParameter(description = "conditionType", name = "conditionType"),
            @ManagedOperationParameter(description = "runnableType", name = "runnableType"),
            @ManagedOperationParameter(description = "scheduleXml", name = "scheduleXml"),
            @ManagedOperationParameter(description = "runnableXml", name = "runnableXml") })
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Create", objectType = OBJECT_TYPE, objectId = "#name", exceptionConvertsToError = true, tags = "Configuration")
    public GeneralTask addTask(String name, String userName, String conditionType, String runnableType, String scheduleXml, String runnableXml)
            throws TaskConfigurationException, ScheduleException {
        // Delegates with isEnabled set to true, so the new task is handed to the scheduler at
        // once.
        return addTask(name, userName, conditionType, runnableType, scheduleXml, runnableXml, true);
    }

    /**
     * Spring Security removes from the returned list every task whose name the caller lacks READ
     * permission on.
     */
    @PostFilter("hasPermission(filterObject.name, '" + TASK_ACL_TYPE + "', 'READ')")
    public List<GeneralTask> getTasks(String conditionType) throws TaskConfigurationException {
        Select select = entityManager.createStatementBuilder().select(GeneralTask.class).where(StatementBuilder.eq("conditionType", conditionType));

        List<GeneralTask> tasks = queryTasks(select);
        // Each returned task gets its next-run time from the scheduler before it reaches the
        // caller.
        for (GeneralTask task : tasks) {
            updateNextRun(task);
        }

        return tasks;
    }

    @ManagedOperation
    @ManagedOperationParameters({ @ManagedOperationParameter(description = "Task id", name = "id") })
    @Transactional
    public void removeTask(String id) throws TaskConfigurationException, ScheduleException {
        // getTask throws for a missing or unreadable task, so removal only proceeds for a task the
        // caller can read; remove then checks DELETE permission separately.
        GeneralTask task = getTask(id);
        if (task != null) {
            remove(task, task.getName());
        }
    }

    @Transactional
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", objectType = OBJECT_TYPE, objectId = "#task.name", exceptionConvertsToError = true, tags = "Configuration")
    @PreAuthorize("hasPermission(#task.name, '" + TASK_ACL_TYPE + "', 'WRITE')")
    public GeneralTask updateTask(GeneralTask task) throws TaskConfigurationException, ScheduleException {
        if (task == null) {
            throw new TaskConfigurationException("Task cannot be null.");
        }

        // The old scheduler entry is dropped before saving, so a disabled task ends with none and
        // an enabled one is re-added below with its possibly changed schedule.
        scheduler.deleteTask(task);

        task = saveTask(task);

        if (task.isEnabled()) {
            // Schedule parsing happens after the save, so a ScheduleException here is raised once
            // the new values have been persisted.
            ScheduleCondition schedule = ScheduleUnmarshaller.unmarshall(task.getScheduleXml());
            scheduler.addTask(new TaskSchedule(task, schedule));
        }

        updateNextRun(task);

        log.debug("Updated task " + task.getName());
        return task;
    }

    @Transactional
    public boolean enableTask(String id) throws TaskConfigurationException, ScheduleException {
        GeneralTask task = getTask(id);
        // Already enabled tasks return false and are left untouched; otherwise the flag is set and
        // updateTask saves the task and schedules it.
        if (task != null && !task.isEnabled()) {
            task.setEnabled(true);
            if (log.isDebugEnabled()) {
                log.debug("Enabled task " + task.getName());
            }
            updateTask(task);
            return true;
        }

        return false;
    }

    @Transactional
    public boolean disableTask(String id) throws TaskConfigurationException, ScheduleException {
        GeneralTask task = getTask(id);
        // A readable task always yields true, even one already disabled, because getTask throws
        // otherwise; updateTask removes its scheduler entry and saves it without re-adding it.
        if (task != null) {
            task.setEnabled(false);

            updateTask(task);

            if (log.isDebugEnabled()) {
                log.debug("Disabled task " + task.getName());
            }
            return true;
        }
        return false;
    }

    @Transactional
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Create", objectType = OBJECT_TYPE, objectId = "#name", exceptionConvertsToError = true, tags = "Configuration")
    @PreAuthorize("hasPermission(#name, '" + TASK_ACL_TYPE + "', 'CREATE')")
    public GeneralTask addTask(String name, String userName, String conditionType, String runnableType, String scheduleXml, String runnableXml,
            boolean isEnabled) throws TaskConfigurationException, ScheduleException {
        // Enum.valueOf throws IllegalArgumentException for a condition or runnable type that
        // doesn't exactly match a constant name, before anything is saved.
        GeneralTask task = GeneralTask.create(name, userName, GeneralTask.ConditionType.valueOf(conditionType), GeneralTask.RunnableType.valueOf(runnableType), scheduleXml,
                runnableXml, isEnabled);

        // The instance returned by persist replaces the local one and is what the scheduler and
        // the caller receive.
        task = saveTask(task);

        if (log.isDebugEnabled()) {
            log.debug("Added task " + task.getName());
        }

        if (task.isEnabled()) {
            ScheduleCondition schedule = ScheduleUnmarshaller.unmarshall(task.getScheduleXml());
            scheduler.addTask(new TaskSchedule(task, schedule));
        }

        updateNextRun(task);

        // The access-control entry is created last, so if parsing or scheduling throws above, the
        // task is saved but gets no entry.
        aclConfigurationManager.createAce(TASK_ACL_TYPE, name);

        return task;
    }

    @ManagedAttribute
    public List<GeneralTask> getAllTasks() throws TaskConfigurationException {
        // queryAllTasks drops tasks the caller can't read; reading this JMX attribute also runs
        // this query and asks the scheduler for each next-run time.
        List<GeneralTask> tasks = queryAllTasks();
        for (GeneralTask task : tasks) {
            updateNextRun(task);
        }
        return tasks;
    }

    @Transactional
    public void taskExecuted(String id, Date lastRun) {
        try {
            GeneralTask task = queryTask(id);

            if (task != null) {
                task.setLastRun(lastRun);
                saveTask(task);
            }
        } catch (TaskConfigurationException e) {
            log.debug(e);
        }
    }

    @PreAuthorize("hasPermission(#task.name, '" + TASK_ACL_TYPE + "', 'DELETE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Delete", objectType = OBJECT_TYPE, objectId = "#taskName", exceptionConvertsToError = true, tags = "Configuration")
    private void remove(GeneralTask task, String taskName) throws ScheduleException {
        // DELETE permission is checked here directly; on success the scheduler entry, the stored
        // record and the ACL entry are removed in that order.
        if (!aclConfigurationManager.hasPermission(task.getName(), TASK_ACL_TYPE, SpectrumPermission.DELETE.getMask())) {
            throw new AccessDeniedException("Access is denied");
        }
        scheduler.deleteTask(task);
        entityManager.remove(GeneralTask.class, task.getId());
        aclConfigurationManager.deleteAce(TASK_ACL_TYPE, taskName);
    }

    private GeneralTask queryTask(String id) throws TaskConfigurationException {
        GeneralTask task = null;
        if (id != null) {
            task = entityManager.find(GeneralTask.class, id);
        }

        // A task the caller lacks READ permission on is reported as null, just like a missing one,
        // so callers can't tell the two apart.
        return (task != null && aclConfigurationManager.hasPermission(task.getName(), TASK_ACL_TYPE, SpectrumPermission.READ.getMask())) ? task : null;
    }

    private List<GeneralTask> queryAllTasks() throws TaskConfigurationException {
        // A select with no where clause, so every stored task is fetched before read filtering.
        Select select = entityManager.createStatementBuilder().select(GeneralTask.class);
        return queryTasks(select);
    }

    @PostFilter("hasPermission(filterObject.name, '" + TASK_ACL_TYPE + "', 'READ')")
    private List<GeneralTask> queryTasks(Select select) {
        Query<GeneralTask> query = entityManager.createQuery(select);
        return query.execute().asList();
    }

    private GeneralTask saveTask(GeneralTask task) throws TaskConfigurationException {
        // This null check runs before persist, so every caller gets the same exception for a null
        // task.
        if (task == null) {
            throw new TaskConfigurationException("Task cannot be null.");
        }
        return entityManager.persist(task);
    }

    private void updateNextRun(GeneralTask task) {
        // Disabled tasks get null without the scheduler being asked; for enabled tasks a failed
        // lookup also writes null, overwriting any earlier value.
        Date nextFireTime = null;
        if (task.isEnabled()) {
            try {
                nextFireTime = scheduler.getNextFireTime(task);
            } catch (Exception e) {
                // leave the next run unset when the scheduler cannot provide it
            }
        }
        task.setNextRun(nextFireTime);
    }
}
