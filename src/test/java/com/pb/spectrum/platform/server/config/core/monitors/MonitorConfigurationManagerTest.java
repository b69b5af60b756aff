/*
 * Tests that the monitor configuration manager's switches, included-flow filter and preview
 * tracking can be driven both through its platform MBean and directly on the Spring bean, and that
 * both routes see the same state. Each test logs in as administrator first. The first test chains
 * its steps, so each assertion depends on the state the earlier calls left behind.
 */
package com.pb.spectrum.platform.server.config.core.monitors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.monitors.impl.MonitorConfigurationManagerImpl;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class MonitorConfigurationManagerTest extends ServerTestSupport {
    @Test
    public void switchesMonitorsFlowsAndPreviewTracking() throws Exception {
        loginAsAdmin();
        MonitorConfigurationManagerImpl manager = bean("monitorConfigurationManager", MonitorConfigurationManagerImpl.class);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.pb.spectrum.platform.config:manager=MonitorConfigurationManager");
        // The JMX signature must name the parameter types exactly; using the primitive boolean
        // name matches setEnabled(String, boolean), and the boxed true in each argument array is
        // passed to it.
        String[] signature = {String.class.getName(), boolean.class.getName()};

        server.invoke(name, "setEnabled", new Object[] {"StageUsage", true}, signature);
        server.invoke(name, "setEnabled", new Object[] {"ServiceRequest", true}, signature);
        assertEquals(true, server.invoke(name, "isEnabled", new Object[] {"ServiceRequest"}, new String[] {String.class.getName()}));
        // With both monitors switched on, the included-flow string is expected to read back as the
        // wildcard "*".
        assertEquals("*", server.getAttribute(name, "IncludedFlowString"));
        assertTrue(manager.isEnabled(MonitorType.StageUsage));
        // MonitorStatus is expected to be 3 once both StageUsage and ServiceRequest are enabled.
        assertEquals(3, server.getAttribute(name, "MonitorStatus"));

        // A set holding the wildcard together with a concrete name is expected to reduce to that
        // name alone, so {"*", "A"} reads back as {"A"}.
        manager.setIncludedFlowNames(new HashSet<String>(Arrays.asList("*", "A")));
        assertEquals(Collections.singleton("A"), manager.getIncludedFlowNames());
        // Unexposing the only included flow is expected to switch StageUsage monitoring off.
        manager.flowUnexposed("A");
        assertFalse(manager.isEnabled(MonitorType.StageUsage));

        // The string form separates flow names with '|', so "X|Y" becomes the set {X, Y}.
        manager.setIncludedFlowString("X|Y");
        assertEquals(new HashSet<String>(Arrays.asList("X", "Y")), manager.getIncludedFlowNames());

        // PreviewTrackingEnabled is a writable attribute, and a value set through JMX must read
        // back the same way.
        server.setAttribute(name, new Attribute("PreviewTrackingEnabled", true));
        assertEquals(true, server.getAttribute(name, "PreviewTrackingEnabled"));
    }

    @Test
    public void serviceRequestMonitorLeavesTheFlowsAndStageUsage() throws Exception {
        loginAsAdmin();
        MonitorConfigurationManagerImpl manager = bean("monitorConfigurationManager", MonitorConfigurationManagerImpl.class);
        manager.setIncludedFlowNames(Collections.singleton("F"));
        // Switching ServiceRequest off must leave the flow filter and StageUsage as they were; the
        // one-name set {"F"} reads back as the string "F".
        manager.setEnabled("ServiceRequest", false);
        assertEquals("F", manager.getIncludedFlowString());
        assertTrue(manager.isEnabled(MonitorType.StageUsage));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownMonitorIsRejected() throws Exception {
        loginAsAdmin();
        // A monitor name that matches no MonitorType is expected to raise
        // IllegalArgumentException.
        bean("monitorConfigurationManager", MonitorConfigurationManagerImpl.class).setEnabled("Nothing", true);
    }
}
