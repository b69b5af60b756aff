package com.pb.spectrum.platform.server.config.core;

import com.g1.dcg.server.security.AuthenticationException;
import com.g1.dcg.server.security.RoleConstants;
import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.cache.PersistentEntityCache;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.core.account.AccountConfigurationManager;
import com.pb.spectrum.platform.server.config.core.distributed.impl.DistributedMethodAspect;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.security.AccessController;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.management.MBeanServer;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.MBeanServerForwarder;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

/**
 * Starts the configuration server: loads the context, creates the first accounts on an empty store
 * and serves the platform MBean server to JMX clients on 127.0.0.1, logged in with platform accounts.
 */
public class ConfigurationServer implements ApplicationListener<ContextRefreshedEvent> {
    private static final Log log = LogFactory.getLog(ConfigurationServer.class);
    /**
     * Names of the two accounts that start creates when they are missing; both get the admin role
     * only.
     */
    private static final String SYSTEM_ACCOUNT = "system";
    private static final String ADMIN_ACCOUNT = "admin";

    private PersistentEntityCache<String, UserAccount> accountEntityCache;
    private AccountConfigurationManager accountConfigurationManager;
    private SecurityHelper securityHelper;
    private DistributedMethodAspect distributedMethodAspect;
    /**
     * Read only when the cache has no admin account, so a non-empty value is required just on the
     * first start.
     */
    private String adminPassword;
    /**
     * Used for both the RMI registry and the connector URL; any value not above 0 means no
     * connector starts.
     */
    private int jmxPort;
    /**
     * Stays null when no connector was started, and stop checks it before it touches the connector
     * or the registry.
     */
    private JMXConnectorServer connectorServer;
    private Registry registry;

    public static void main(String[] args) throws Exception {
        // Creating this context loads the bean definitions from the named classpath resource.
        final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("config-core-context.xml");
        // The main thread blocks on this latch until the shutdown hook has closed the context.
        final CountDownLatch stopped = new CountDownLatch(1);
        // Runs when the JVM shuts down. It closes the context first and then releases the latch,
        // so main returns only after the close.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            context.close();
            stopped.countDown();
        }));
        log.info("Configuration server started");
        stopped.await();
    }

    public void setAccountEntityCache(PersistentEntityCache<String, UserAccount> accountEntityCache) {
        this.accountEntityCache = accountEntityCache;
    }

    public void setAccountConfigurationManager(AccountConfigurationManager accountConfigurationManager) {
        this.accountConfigurationManager = accountConfigurationManager;
    }

    public void setSecurityHelper(SecurityHelper securityHelper) {
        this.securityHelper = securityHelper;
    }

    public void setDistributedMethodAspect(DistributedMethodAspect distributedMethodAspect) {
        this.distributedMethodAspect = distributedMethodAspect;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    /**
     * Port of the JMX connector; 0 serves none.
     */
    public void setJmxPort(int jmxPort) {
        this.jmxPort = jmxPort;
    }

    /**
     * Leaves existing accounts untouched, so a later change of adminPassword does not reset the
     * stored admin password. A missing admin account with a null or empty password throws
     * IllegalStateException, and no admin account is created.
     */
    @SystemMethod
    public void start() throws Exception {
        if (accountEntityCache.get(SYSTEM_ACCOUNT) == null) {
            // The system account goes straight into the cache, using the system token as its
            // password, without passing through the account manager.
            accountEntityCache.put(account(SYSTEM_ACCOUNT, securityHelper.getSystemToken()));
        }
        if (accountEntityCache.get(ADMIN_ACCOUNT) == null) {
            if (adminPassword == null || adminPassword.isEmpty()) {
                throw new IllegalStateException("Set admin.password for the first start");
            }
            // The admin account goes through the account manager rather than into the cache
            // directly.
            accountConfigurationManager.addAccount(account(ADMIN_ACCOUNT, adminPassword));
        }
    }

    /**
     * Once every manager has started and every MBean is exported: the cluster propagation starts
     * (so that loading stored values broadcasts nothing), then the JMX connector.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // The aspect has already started by the time a failed connector start is rethrown as
        // IllegalStateException that names the port.
        distributedMethodAspect.start();
        if (jmxPort > 0) {
            try {
                startConnector();
            } catch (Exception e) {
                throw new IllegalStateException("Unable to serve JMX on port " + jmxPort, e);
            }
        }
    }

    /**
     * Builds an account with the admin role as its single role; the name and password are stored
     * as given.
     */
    private static UserAccount account(String name, String password) {
        UserAccount account = new UserAccount();
        account.setName(name);
        account.setPassword(password);
        account.setRoles(Collections.singleton(RoleConstants.ADMIN_ROLE));
        return account;
    }

    /**
     * Stops the aspect first. The registry is unexported with force set to true, so it closes even
     * while calls are still in progress.
     */
    public void stop() throws Exception {
        distributedMethodAspect.stop();
        if (connectorServer != null) {
            connectorServer.stop();
            UnicastRemoteObject.unexportObject(registry, true);
        }
    }

    private void startConnector() throws Exception {
        // Every socket the connector opens is bound to this loopback address.
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Binds each RMI server socket to loopback; a backlog of 0 makes ServerSocket use its
        // default queue length.
        RMIServerSocketFactory sockets = port -> new ServerSocket(port, 0, loopback);
        // Stubs sent to clients carry this host address. The property applies to the whole JVM,
        // not only to this connector.
        System.setProperty("java.rmi.server.hostname", loopback.getHostAddress());
        // A null client socket factory leaves clients on the default RMI socket factory.
        registry = LocateRegistry.createRegistry(jmxPort, null, sockets);
        Map<String, Object> env = new HashMap<>();
        // The connector's own RMI objects use the same loopback-only factory as the registry.
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, sockets);
        env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) this::authenticate);
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://127.0.0.1:" + jmxPort
                + "/jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi");
        MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
        connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbeanServer);
        // Set before start, so every client request passes through the forwarder.
        connectorServer.setMBeanServerForwarder(forwarder());
        connectorServer.start();
        log.info("JMX connector at " + url);
    }

    /**
     * Logs the caller in with a platform account; the subject carries the account's Authentication.
     */
    private Subject authenticate(Object credentials) {
        // JMX clients send credentials as an object; only a String array of exactly two entries,
        // the user name and the password, is accepted, and anything else gets SecurityException.
        if (!(credentials instanceof String[]) || ((String[]) credentials).length != 2) {
            throw new SecurityException("User name and password expected");
        }
        String[] userAndPassword = (String[]) credentials;
        try {
            // On success the Subject is made read-only. Its principal carries the user name, and
            // its private credentials carry the Authentication that the forwarder reads on each
            // call.
            Authentication authentication = securityHelper.login(userAndPassword[0], userAndPassword[1]);
            return new Subject(true, Collections.singleton(new JMXPrincipal(userAndPassword[0])),
                    Collections.emptySet(), Collections.singleton(authentication));
        } catch (AuthenticationException e) {
            // Any AuthenticationException becomes one generic message, so the reply does not say
            // which of the two values was wrong.
            throw new SecurityException("Invalid user name or password");
        } finally {
            // Runs on success and on failure, so nothing from the login stays in this thread's
            // security context.
            SecurityContextHolder.clearContext();
        }
    }

    /**
     * Runs every call of a JMX client with the Authentication of its account.
     */
    private MBeanServerForwarder forwarder() {
        // A one-element array lets the lambda keep the MBeanServer that the connector passes in
        // through setMBeanServer.
        MBeanServer[] target = new MBeanServer[1];
        return (MBeanServerForwarder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MBeanServerForwarder.class }, (proxy, method, args) -> {
                    // The two forwarder methods are answered by the proxy itself; every other call
                    // is an MBeanServer call sent on to target[0].
                    if (method.getName().equals("setMBeanServer")) {
                        target[0] = (MBeanServer) args[0];
                        return null;
                    }
                    if (method.getName().equals("getMBeanServer")) {
                        return target[0];
                    }
                    // The JMX RMI connector runs each client call under the Subject that
                    // authenticate returned. With no Subject, or no Authentication in it, the call
                    // runs with an empty security context.
                    Subject subject = Subject.getSubject(AccessController.getContext());
                    if (subject != null) {
                        subject.getPrivateCredentials(Authentication.class).stream().findFirst()
                                .ifPresent(SecurityContextHolder.getContext()::setAuthentication);
                    }
                    try {
                        // Method.invoke wraps what the target throws, so the cause is rethrown to
                        // give the client the original exception.
                        return method.invoke(target[0], args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    } finally {
                        // Clearing after each call keeps one client's Authentication from staying
                        // on a reused connector thread.
                        SecurityContextHolder.clearContext();
                    }
                });
    }
}
