/*
 * Sets job defaults and micro-flow settings through JMX and reads them back, and checks that the
 * malformed-record limit takes -1 but refuses anything lower. Values are written as long, int,
 * double and boolean literals, so each boxes to the type its attribute reads back as, and the
 * assertEquals comparisons match on that boxed type.
 */
package com.pb.spectrum.platform.server.config.core.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.spectrum.platform.server.config.core.ServerTestSupport;

import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class JobConfigurationManagerTest extends ServerTestSupport {
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    @Test
    public void setsJobDefaultsAndMicroFlowSettings() throws Exception {
        loginAsAdmin();
        ObjectName jobs = new ObjectName("com.pb.spectrum.platform.config:manager=JobConfigurationManager");
        // 5L boxes to Long; an int 5 would not equal the Long the getter returns.
        server.setAttribute(jobs, new Attribute("MaximumMalformedRecords", 5L));
        assertEquals(5L, server.getAttribute(jobs, "MaximumMalformedRecords"));
        server.setAttribute(jobs, new Attribute("MaximumPreviewRecords", 20));
        assertEquals(20, server.getAttribute(jobs, "MaximumPreviewRecords"));

        ObjectName microFlow = new ObjectName("com.pb.spectrum.platform.config:manager=MicroFlowConfigurationManager");
        server.setAttribute(microFlow, new Attribute("Multiplier", 2.5));
        server.setAttribute(microFlow, new Attribute("FailJobOnMicroFlowException", false));
        assertEquals(2.5, server.getAttribute(microFlow, "Multiplier"));
        assertEquals(false, server.getAttribute(microFlow, "FailJobOnMicroFlowException"));
    }

    @Test
    public void malformedRecordsBelowMinusOneIsRefused() throws Exception {
        loginAsAdmin();
        JobConfigurationManager manager = bean("jobConfigurationManager", JobConfigurationManager.class);
        // -1 is the lowest value this test expects to be accepted.
        manager.setMaximumMalformedRecords(-1);
        try {
            // -2 must be refused with IllegalArgumentException whose message quotes the rejected
            // value.
            manager.setMaximumMalformedRecords(-2);
            fail("-2 accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("-2"));
        }
    }
}
