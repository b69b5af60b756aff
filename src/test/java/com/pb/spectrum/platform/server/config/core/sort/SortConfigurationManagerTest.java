/*
 * Checks the sort configuration manager directly and through its MBean on the platform MBean
 * server. A whole configuration that is set must read back field by field. Cache sizes set as
 * single MBean attributes must come back moved into range.
 */
package com.pb.spectrum.platform.server.config.core.sort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.platform.server.config.api.sort.SortConfiguration;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;

import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class SortConfigurationManagerTest extends ServerTestSupport {
    @Test
    public void setsAndGetsWholeConfiguration() throws Exception {
        loginAsAdmin();
        SortConfigurationManager manager = bean("sortConfigurationManager", SortConfigurationManager.class);
        manager.setSystemSortConfiguration(new SortConfiguration(5000, 50, true));
        SortConfiguration config = manager.getSystemSortConfiguration();
        assertEquals(5000, config.getInternalCacheSize());
        assertEquals(50, config.getExternalCacheSize());
        assertTrue(config.isUseCompressedStream());
        // The 100000 comes from the bounds object rather than from the configuration set above, so
        // it does not depend on the 5000 written there.
        assertEquals(100000, manager.getSystemSortConfigurationBounds().getInMemory().getMax());
    }

    @Test
    public void cacheSizesAreClampedToBounds() throws Exception {
        loginAsAdmin();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.pb.spectrum.platform.config:manager=SortConfigurationManager");
        // 500 is expected back as 1000 and 5000 as 1000, so the test takes 1000 as the lowest
        // internal size and the highest external size.
        server.setAttribute(name, new Attribute("InternalCacheSize", 500));
        assertEquals(1000, server.getAttribute(name, "InternalCacheSize"));
        server.setAttribute(name, new Attribute("ExternalCacheSize", 5000));
        assertEquals(1000, server.getAttribute(name, "ExternalCacheSize"));
    }
}
