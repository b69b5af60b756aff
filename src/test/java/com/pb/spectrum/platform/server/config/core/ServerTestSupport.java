package com.pb.spectrum.platform.server.config.core;

import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.query.Results;
import com.pb.spectrum.api.persistence.graph.query.VertexCriteria;
import com.pb.spectrum.platform.server.config.core.account.AccountConfigurationManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * One server context for the whole suite, loaded from the start's own context file; the JMX
 * connector is off.
 */
public abstract class ServerTestSupport {
    protected static final String ADMIN_PASSWORD = "Admin-password-1";
    private static ClassPathXmlApplicationContext context;

    protected static synchronized ClassPathXmlApplicationContext context() {
        if (context == null) {
            System.setProperty("admin.password", ADMIN_PASSWORD);
            System.setProperty("jmx.port", "0");
            System.setProperty("remote.port", "0");
            System.setProperty("hazelcast.port", String.valueOf(freePort()));
            String home = tempFolder();
            System.setProperty("g1.server.home", home);
            System.setProperty("g1.server.dir", home);
            context = new ClassPathXmlApplicationContext("config-core-context.xml");
            context.registerShutdownHook();
        }
        return context;
    }

    /**
     * Starts another server from the main class, with its own home folder and the given settings
     * (name=value), and waits until it has started.
     */
    protected static Process startAnotherServer(File home, String... settings) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dadmin.password=" + ADMIN_PASSWORD,
                "-Dg1.server.home=" + home, "-Dg1.server.dir=" + home));
        for (String setting : settings) {
            command.add("-D" + setting);
        }
        command.add(ConfigurationServer.class.getName());
        Process server = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(home, "server.log")).start();
        File log = new File(home, "server.log");
        for (int i = 0; i < 1200 && server.isAlive(); i++) {
            if (new String(Files.readAllBytes(log.toPath())).contains("Configuration server started")) {
                return server;
            }
            Thread.sleep(100);
        }
        server.destroy();
        throw new IllegalStateException("The other server did not start: see " + home + "/server.log");
    }

    /** A port of its own, so that no other test run's cluster member joins this one. */
    protected static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static String tempFolder() {
        try {
            return Files.createTempDirectory("config-core").toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static <T> T bean(String name, Class<T> type) {
        return context().getBean(name, type);
    }

    /** Logs in as a platform account, as the JMX connector does. */
    protected static void login(String user, String password) throws Exception {
        bean("securityHelper", SecurityHelper.class).login(user, password);
    }

    protected static void loginAsAdmin() throws Exception {
        login("admin", ADMIN_PASSWORD);
    }

    /** Adds an account with no roles, and so without permissions, and logs in as it. */
    protected static void loginAsUserWithoutRoles(String name) throws Exception {
        UserAccount account = new UserAccount();
        account.setName(name);
        account.setPassword(name + "-Password-1");
        account.setEnabled(true);
        account.setRoles(Collections.<String>emptySet());
        bean("accountConfigurationManager", AccountConfigurationManager.class).addAccount(account);
        login(name, name + "-Password-1");
    }

    /** Whether the store's graph holds an edge that the criteria match as "e". */
    protected static boolean hasEdge(VertexCriteria criteria) {
        GraphProvider graph = bean("entityManager", GraphProvider.class);
        return !graph.getGraph().execute(graph.getGraphStatementBuilder().match(criteria)
                .returnValue(Results.alias("e"))).isEmpty();
    }

    @After
    public void logout() {
        SecurityContextHolder.clearContext();
    }
}
