package com.pb.spectrum.platform.server.config.core.invoker;

import static org.junit.Assert.assertEquals;

import com.g1.dcg.server.spring.BeanInvoker;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.junit.Test;

public class InvokerConfigurationManagerTest extends ServerTestSupport {
    @Test
    public void routesToRegisteredInvokerElseToRuntime() throws Exception {
        loginAsAdmin();
        InvokerConfigurationManager manager = bean("invokerConfigurationManager", InvokerConfigurationManager.class);
        ServerDefinition remote = new ServerDefinition() {
            public String getId() {
                return "remote-1";
            }

            public String getName() {
                return "remote";
            }
        };
        BeanInvoker remoteInvoker = (name, method, args) -> "remote " + name + "." + method;
        ManagementFactory.getPlatformMBeanServer().invoke(
            new ObjectName("com.pb.spectrum.platform.config:manager=InvokerConfigurationManager"), "registerInvoker",
            new Object[] {remote, remoteInvoker}, new String[] {ServerDefinition.class.getName(), BeanInvoker.class.getName()});

        assertEquals("remote sortConfigurationManager.getMaxInternalCacheSize",
                     manager.invoke("remote-1", "sortConfigurationManager", "getMaxInternalCacheSize"));
        assertEquals(100000, manager.invoke("local", "sortConfigurationManager", "getMaxInternalCacheSize"));
        manager.unregisterInvoker(remote);
        assertEquals(100000, manager.invoke("remote-1", "sortConfigurationManager", "getMaxInternalCacheSize"));
    }
}
