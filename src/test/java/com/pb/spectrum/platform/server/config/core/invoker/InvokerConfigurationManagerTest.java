/*
 * Tests the invoker manager, which routes a bean-and-method call by server id. The first test
 * registers a lambda invoker through JMX. Calls for that id reach the lambda, while the local id,
 * and the same id after unregistering, get the local server version. The second test calls this
 * server's own remote-services endpoint as a user without roles. It expects a version read on a
 * manager to work, while calls on other beans fail as unknown methods.
 */
package com.pb.spectrum.platform.server.config.core.invoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.g1.dcg.server.spring.BeanInvoker;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.remote.RemoteServer;
import com.pb.spectrum.platform.server.common.remote.RemoteServerEntry;
import com.pb.spectrum.platform.server.common.remote.ServerDefinition;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.license.impl.LicenseConfiguration;
import com.sun.net.httpserver.HttpServer;

import java.lang.management.ManagementFactory;
import java.util.Arrays;

import javax.management.ObjectName;

import org.junit.Test;

public class InvokerConfigurationManagerTest extends ServerTestSupport {
    @Test
    public void routesToRegisteredInvokerElseToRuntime() throws Exception {
        loginAsAdmin();
        InvokerConfigurationManager manager = bean("invokerConfigurationManager", InvokerConfigurationManager.class);
        // Only id and name are given; the id is what invoke routes on.
        ServerDefinition remote = new ServerDefinition() {
            public String getId() {
                return "remote-1";
            }

            public String getName() {
                return "remote";
            }
        };
        // Answers with a string naming the bean and method, so the test can tell this path from a
        // local answer.
        BeanInvoker remoteInvoker = (name, method, args) -> "remote " + name + "." + method;
        ManagementFactory.getPlatformMBeanServer().invoke(
            new ObjectName("com.pb.spectrum.platform.config:manager=InvokerConfigurationManager"), "registerInvoker",
            new Object[] {remote, remoteInvoker}, new String[] {ServerDefinition.class.getName(), BeanInvoker.class.getName()});

        assertEquals("remote remoteServerConfigurationManager.getServerVersion",
                     manager.invoke("remote-1", "remoteServerConfigurationManager", "getServerVersion"));
        // An id with no registered invoker, such as local, is expected to reach the local bean and
        // return the server version.
        assertEquals(CommonSystemUtils.VERSION, manager.invoke("local", "remoteServerConfigurationManager", "getServerVersion"));
        manager.unregisterInvoker(remote);
        // After unregistering, remote-1 is no longer routed to the lambda and falls back to the
        // local answer.
        assertEquals(CommonSystemUtils.VERSION, manager.invoke("remote-1", "remoteServerConfigurationManager", "getServerVersion"));
    }

    @Test
    public void peerReachesOnlyTheManagersInterfaces() throws Exception {
        loginAsAdmin();
        // The remote server entry below authenticates with this user's name and password.
        loginAsUserWithoutRoles("invoker-user");
        RemoteServer self = new RemoteServer();
        self.setHost("127.0.0.1");
        // Uses the port bound by the remote-services HTTP server bean, so the call loops back to
        // this same server.
        self.setPort(bean("remoteServices", HttpServer.class).getAddress().getPort());
        self.setUser("invoker-user");
        self.setPassword("invoker-user-Password-1");
        // A client-side BeanInvoker that sends each call to the server described by self.
        BeanInvoker invoker = new RemoteServerEntry(self).createService(BeanInvoker.class);
        assertEquals(CommonSystemUtils.VERSION, invoker.invoke("remoteServerConfigurationManager", "getServerVersion"));
        // Each row is bean name, method name, then arguments; none of these beans is a manager
        // interface, so every call must end in NoSuchMethodException.
        for (Object[] call : new Object[][] {{"licenseCache", "put", new LicenseConfiguration(new License())},
                {"securityHelper", "getSystemToken"}, {"entityManager", "find", LicenseConfiguration.class, "license"}}) {
            try {
                // copyOfRange keeps the entries after the first two as arguments, an empty array
                // for getSystemToken.
                invoker.invoke((String) call[0], (String) call[1], Arrays.copyOfRange(call, 2, call.length));
                fail(call[0] + "." + call[1] + " was reached");
            } catch (NoSuchMethodException expected) {
            }
        }
    }
}
