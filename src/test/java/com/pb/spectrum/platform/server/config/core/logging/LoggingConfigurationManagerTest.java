/*
 * Tests the logging manager: named logger configurations are stored, their levels applied to
 * java.util.logging loggers, and each change published to the logging runtime stub. The tests
 * cover add, update, restart, remove, write permission, and a publish failure reported as a
 * configuration exception. setUp logs in as administrator and fetches the manager and the stub,
 * which the tests then share.
 */
package com.pb.spectrum.platform.server.config.core.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.spectrum.platform.server.config.api.logging.LoggingConfiguration;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationException;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationNotFoundException;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.logging.impl.LoggingConfigurationManagerImpl;
import com.pb.spectrum.platform.server.runtime.api.logging.LoggingRuntimeException;
import com.pb.spectrum.platform.server.stubs.runtime.InMemoryLoggingRuntime;

import java.lang.management.ManagementFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.logging.LogFactory;
import org.junit.Before;
import org.junit.Test;
import org.springframework.security.access.AccessDeniedException;

public class LoggingConfigurationManagerTest extends ServerTestSupport {
    private LoggingConfigurationManagerImpl manager;
    private InMemoryLoggingRuntime runtime;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        manager = bean("loggingConfigurationManager", LoggingConfigurationManagerImpl.class);
        runtime = bean("loggingRuntimePublisher", InMemoryLoggingRuntime.class);
    }

    @Test
    public void keepsAndAppliesLoggerLevels() throws Exception {
        String logName = "ops.test.levels";
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.pb.spectrum.platform.config:manager=LoggingConfigurationManager");
        server.invoke(name, "addLoggingConfiguration", new Object[] {"Levels", logName},
                      new String[] {String.class.getName(), String.class.getName()});
        // A newly added configuration starts at level DEFAULT.
        LoggingConfiguration config = manager.getLoggingConfiguration(logName);
        assertEquals("DEFAULT", config.getLevel());

        config.setLevel("DEBUG");
        // Updating to DEBUG must turn on debug output for that name and publish DEBUG to the
        // runtime.
        manager.updateLoggingConfiguration(config);
        assertTrue(LogFactory.getLog(logName).isDebugEnabled());
        assertEquals("DEBUG", runtime.getPublished(logName).getLevel());
        assertTrue(manager.listLoggingConfigurations().stream().anyMatch(c -> c.getLogName().equals(logName)));

        // Clears the logger's level so the following start must set it again from the stored
        // configuration; DEBUG comes back as java.util.logging FINE.
        Logger.getLogger(logName).setLevel(null);
        manager.start();
        assertEquals(Level.FINE, Logger.getLogger(logName).getLevel());

        assertEquals("managers/PlatformConfiguration/log", server.getAttribute(name, "EventLogPath"));
        server.setAttribute(name, new Attribute("LogLastRecordReadOnError", true));
        // The boolean is written as a Boolean attribute and must read back unchanged.
        assertEquals(true, server.getAttribute(name, "LogLastRecordReadOnError"));

        // Removing must drop the stored entry and reset the logger's level to null, which in
        // java.util.logging means inherited from its parent.
        manager.removeLoggingConfiguration(logName);
        assertNull(manager.getLoggingConfiguration(logName));
        assertNull(Logger.getLogger(logName).getLevel());
    }

    @Test(expected = LoggingConfigurationNotFoundException.class)
    public void updateOfUnknownLoggerFails() throws Exception {
        // No configuration exists for this name, so update must throw the not-found exception.
        manager.updateLoggingConfiguration(new LoggingConfiguration("ops.test.unknown", "Unknown", "INFO"));
    }

    @Test
    public void addAndRemoveNeedWritePermission() throws Exception {
        // Added as administrator so the role-less user has an entry to try to remove.
        manager.addLoggingConfiguration("Kept", "ops.test.kept");
        loginAsUserWithoutRoles("ops-log-user");
        try {
            manager.addLoggingConfiguration("Denied", "ops.test.denied");
            fail("added without permission");
        } catch (AccessDeniedException expected) {
        }
        try {
            manager.removeLoggingConfiguration("ops.test.kept");
            fail("removed without permission");
        } catch (AccessDeniedException expected) {
        }
        loginAsAdmin();
        // Back as administrator: the denied add left nothing, and the denied remove left the kept
        // entry at DEFAULT.
        assertNull(manager.getLoggingConfiguration("ops.test.denied"));
        assertEquals("DEFAULT", manager.getLoggingConfiguration("ops.test.kept").getLevel());
    }

    @Test(expected = LoggingConfigurationException.class)
    public void failedPublishIsReported() throws Exception {
        // The stub throws this on its next publish, and the manager must report it as
        // LoggingConfigurationException.
        runtime.failNext(new LoggingRuntimeException("runtime down"));
        manager.addLoggingConfiguration("Failing", "ops.test.failing");
    }
}
