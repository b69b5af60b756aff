/*
 * Exercises the file-server connection manager both through its JMX MBean and through the Spring
 * bean, and expects both to see one shared set of connections. The tests add, list, update and
 * delete connections, and expect a duplicate name to be refused. They expect the built-in
 * localhost connection to be the default and to resolve to the registered local file server. They
 * also expect a configuration exception for a URL that no file server accepts, or a file URL
 * outside the served folder. Connection URLs are built under a file URL of the server home
 * directory.
 */
package com.pb.spectrum.platform.server.config.core.fileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationException;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnection;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnectionNotFoundException;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.fileserver.impl.DuplicateNameException;
import com.pb.spectrum.platform.server.config.core.fileserver.impl.FileServerConfigurationManagerImpl;
import com.pb.spectrum.platform.server.stubs.fileserver.LocalFileServer;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Before;
import org.junit.Test;

public class FileServerConfigurationManagerTest extends ServerTestSupport {
    /**
     * The platform MBean server, where the manager is reached under the object name built in
     * setUp.
     */
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private ObjectName name;
    private FileServerConfigurationManagerImpl manager;
    /**
     * Absolute file URL of the server home directory; each connection URL in these tests is this
     * plus a subfolder.
     */
    private String home;

    @Before
    public void setUp() throws Exception {
        // Runs before the bean lookup and every MBean call, so each test acts as administrator.
        loginAsAdmin();
        name = new ObjectName("com.pb.spectrum.platform.config:manager=FileServerConfigurationManager");
        manager = bean("fileServerConfigurationManager", FileServerConfigurationManagerImpl.class);
        // Built from the absolute path with an empty host, so a home of /srv/x gives the string
        // file:/srv/x with no slashes after the colon.
        home = new URL("file", "", new File(System.getProperty("g1.server.home")).getAbsolutePath()).toString();
    }

    /**
     * Reads one connection through the MBean operation, giving the signature so the single-String
     * operation is chosen; JMX wraps what the manager throws, so callers inspect the cause.
     */
    private FileServerConnection get(String connectionName) throws Exception {
        return (FileServerConnection) server.invoke(name, "getFileServerConnection", new Object[] {connectionName},
                new String[] {String.class.getName()});
    }

    @Test
    public void managesConnections() throws Exception {
        // One connection is added through JMX and one through the bean, so the listing must hold
        // entries from both paths.
        server.invoke(name, "addFileServerConnection", new Object[] {"f1-in", home + "/in"},
                new String[] {String.class.getName(), String.class.getName()});
        manager.addFileServerConnection(new FileServerConnection("f1-out", home + "/out"));
        List<?> all = (List<?>) server.getAttribute(name, "AllFileServerConnections");
        assertTrue(all.stream().anyMatch(c -> "f1-out".equals(((FileServerConnection) c).getName())));

        // Fetched for its id, which the update below must carry to target this entry.
        FileServerConnection in = get("f1-in");
        // Same id and name with a new URL; the read back through JMX must show the new URL.
        manager.updateFileServerConnection(new FileServerConnection(in.getId(), "f1-in", home + "/in2"));
        assertEquals(home + "/in2", get("f1-in").getUrl());

        manager.deleteFileServerConnection(in);
        // After deletion the MBean lookup must fail, with the not-found exception as the cause of
        // the exception JMX throws.
        try {
            get("f1-in");
            fail("deleted connection found");
        } catch (Exception expected) {
            assertTrue(expected.getCause() instanceof FileServerConnectionNotFoundException);
        }
        // f1-out still exists, so adding it again must throw DuplicateNameException.
        try {
            manager.addFileServerConnection(new FileServerConnection("f1-out", home + "/out"));
            fail("duplicate connection name");
        } catch (DuplicateNameException expected) {
        }
    }

    @Test
    public void resolvesUrlsThroughTheRegisteredFileServer() throws Exception {
        // The localhost connection exists before any test adds one, points at the esfile root and
        // is the default connection.
        FileServerConnection local = get("localhost");
        assertEquals("esfile://localhost/", local.getUrl());
        assertEquals(local.getName(), manager.getDefaultConnection().getName());
        LocalFileServer fileServer = bean("localFileServer", LocalFileServer.class);
        assertTrue(manager.listFileServers().contains(fileServer));
        assertTrue(manager.getFileServer(new URL("esfile://localhost/data/a.csv")) == fileServer);
    }

    @Test(expected = FileServerConfigurationException.class)
    public void urlThatNoFileServerAcceptsIsRefused() throws Exception {
        // An ftp URL that no registered file server accepts must be refused when added.
        manager.addFileServerConnection(new FileServerConnection("f1-remote", "ftp://files/in"));
    }

    @Test(expected = FileServerConfigurationException.class)
    public void fileUrlOutsideTheServedFolderIsRefused() throws Exception {
        // Builds a sibling of the home folder, e.g. home file:/srv/x gives
        // file:/srv/x/../x-other/x, which resolves outside the served folder and must be refused.
        manager.addFileServerConnection(new FileServerConnection("f1-outside", home + "/../" + new File(home).getName() + "-other/x"));
    }
}
