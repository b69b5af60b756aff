/*
 * Tests the task configuration manager through its TaskManagerService MBean and its implementation
 * bean, checking each change against the in-memory scheduler bean. Every task is added over JMX
 * with the same schedule. The tests then follow that task through listing, update, a recorded run,
 * rescheduling, disabling, enabling and removal, asserting after each step whether the scheduler
 * holds it. A user without roles must neither see nor read a task that the admin created.
 */
package com.pb.spectrum.platform.server.config.core.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.spectrum.platform.server.config.api.task.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.task.impl.TaskConfigurationManagerImpl;
import com.pb.spectrum.platform.server.stubs.runtime.InMemoryScheduler;

import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.Before;
import org.junit.Test;

public class TaskConfigurationManagerTest extends ServerTestSupport {
    /**
     * Every task created by add gets this schedule, and the tests expect it to give each enabled
     * task a next run.
     */
    private static final String SCHEDULE = "<schedule cron=\"0 0 2 * * *\"/>";

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private ObjectName name;
    private TaskConfigurationManagerImpl manager;
    private InMemoryScheduler scheduler;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        name = new ObjectName("com.pb.spectrum.platform.config:manager=TaskManagerService");
        manager = bean("taskConfigurationManager", TaskConfigurationManagerImpl.class);
        scheduler = bean("schedulerProvider", InMemoryScheduler.class);
    }

    private GeneralTask add(String taskName) throws Exception {
        // addTask is invoked with six String arguments, so the signature is six copies of the
        // String class name, given in the order the operation declares them.
        String[] signature = new String[6];
        java.util.Arrays.fill(signature, String.class.getName());
        return (GeneralTask) server.invoke(name, "addTask",
            new Object[] {taskName, "admin", "Time", "Job", SCHEDULE, "<job name=\"j\"/>"}, signature);
    }

    @Test
    public void addsListsUpdatesRecordsAndRemovesTasks() throws Exception {
        GeneralTask task = add("ops-nightly");
        assertNotNull(task.getId());
        assertTrue(scheduler.isScheduled(task.getId()));
        // The next run must survive Java serialization through SerializationUtils.clone, and must
        // also be set on the task the manager reads back.
        assertNotNull(SerializationUtils.clone(task).getNextRun());
        assertNotNull(manager.getTask(task.getId()).getNextRun());
        assertEquals(true, server.invoke(name, "isTaskExist", new Object[] {"ops-nightly"}, new String[] {String.class.getName()}));
        // The test asks for at least one task rather than exactly one, because tasks added by
        // other tests in this class are never removed.
        assertTrue(((List<?>) server.getAttribute(name, "AllTasks")).size() >= 1);
        assertEquals("ops-nightly", manager.getTasks("Time").stream()
            .filter(t -> t.getId().equals(task.getId())).findFirst().get().getName());

        assertEquals(task.getId(), manager.updateTask(manager.getTask(task.getId())).getId());
        // The fixed instant recorded by taskExecuted must come back unchanged as the task's last
        // run.
        Date lastRun = new Date(1000000L);
        manager.taskExecuted(task.getId(), lastRun);
        assertEquals(lastRun, manager.getTask(task.getId()).getLastRun());
        // Scheduling all tasks again must leave the existing task scheduled.
        server.invoke(name, "scheduleAllTasks", new Object[0], new String[0]);
        assertTrue(scheduler.isScheduled(task.getId()));

        server.invoke(name, "removeTask", new Object[] {task.getId()}, new String[] {String.class.getName()});
        assertFalse(manager.isTaskExist("ops-nightly"));
        assertFalse(scheduler.isScheduled(task.getId()));
    }

    @Test
    public void disabledTaskIsNotScheduled() throws Exception {
        GeneralTask task = add("ops-disabled");
        // disableTask and enableTask are both expected to return true here. A disabled task leaves
        // the scheduler, has no next run, and stays out even after scheduleAllTasks until
        // enableTask schedules it again.
        assertTrue(manager.disableTask(task.getId()));
        assertFalse(scheduler.isScheduled(task.getId()));
        assertNull(manager.getTask(task.getId()).getNextRun());
        manager.scheduleAllTasks();
        assertFalse(scheduler.isScheduled(task.getId()));
        assertTrue(manager.enableTask(task.getId()));
        assertTrue(scheduler.isScheduled(task.getId()));
    }

    @Test
    public void taskIsHiddenWithoutReadPermission() throws Exception {
        GeneralTask task = add("ops-private");
        loginAsUserWithoutRoles("ops-reader");
        // Without read permission the task looks absent to isTaskExist, while getTask by id throws
        // TaskConfigurationException instead of returning it.
        assertFalse(manager.isTaskExist("ops-private"));
        try {
            manager.getTask(task.getId());
            fail("task read without permission");
        } catch (TaskConfigurationException expected) {
        }
    }
}
