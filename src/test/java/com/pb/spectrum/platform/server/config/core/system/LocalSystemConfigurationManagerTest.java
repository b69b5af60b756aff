/*
 * Tests the local system root directory manager: creating directories over JMX and directly,
 * updating, listing and deleting them, and storing the mounts flag. It also checks that a taken
 * name is refused and that a user without read permission cannot see a directory. setUp logs in as
 * admin and fetches the implementation bean before each test. The permission test switches user
 * only after the admin has created the directory.
 */
package com.pb.spectrum.platform.server.config.core.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.platform.server.config.api.system.DuplicateRootDirectoryException;
import com.pb.spectrum.platform.server.config.api.system.RootDirectory;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.manager.ManagerProperty;
import com.pb.spectrum.platform.server.config.core.manager.ManagerPropertyKey;

import java.lang.management.ManagementFactory;
import java.util.Collections;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Before;
import org.junit.Test;
import org.springframework.security.access.AccessDeniedException;

public class LocalSystemConfigurationManagerTest extends ServerTestSupport {
    private LocalSystemConfigurationManagerImpl manager;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        manager = bean("localSystemConfigurationManager", LocalSystemConfigurationManagerImpl.class);
    }

    @Test
    public void managesRootDirectories() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.pb.spectrum.platform.config:manager=LocalSystemConfigurationManager");
        // MBeanServer.invoke needs the parameter type names in a separate array; here that is the
        // single RootDirectory parameter.
        server.invoke(name, "createLocalSystemRootDirectory", new Object[] {root("data", "/data")},
                      new String[] {RootDirectory.class.getName()});
        manager.createLocalSystemRootDirectory(root("logs", "/logs"));
        RootDirectory data = manager.getLocalSystemRootDirectory("data");
        // The path is changed on the object read back and then written with update, so the next
        // read must show /srv/data.
        data.setPath("/srv/data");
        manager.updateLocalSystemRootDirectory(data);
        assertEquals("/srv/data", manager.getLocalSystemRootDirectory("data").getPath());
        assertTrue(manager.getLocalSystemRootDirectories().stream().anyMatch(r -> r.getName().equals("logs")));

        // One directory is deleted by id and the other through the name list, and both must then
        // read as null.
        manager.deleteLocalSystemRootDirectoryById(data.getId());
        manager.deleteLocalSystemRootDirectories(Collections.singletonList("logs"));
        assertNull(manager.getLocalSystemRootDirectory("data"));
        assertNull(manager.getLocalSystemRootDirectory("logs"));

        manager.setMountsEnabled(true);
        assertEquals(true, server.getAttribute(name, "MountsEnabled"));
        // The mounts flag is checked both through the MBean attribute and as the ManagerProperty
        // stored under the manager name and mountsEnabled, whose value is the string true.
        ManagerProperty stored = bean("entityManager", EntityManager.class).find(ManagerProperty.class,
                new ManagerPropertyKey("LocalSystemConfigurationManager", "mountsEnabled"));
        assertEquals("true", stored.getValue());
    }

    @Test(expected = DuplicateRootDirectoryException.class)
    public void refusesADuplicateName() throws Exception {
        manager.createLocalSystemRootDirectory(root("twice", "/a"));
        // The second create must throw DuplicateRootDirectoryException because the name matches,
        // even though the path differs.
        manager.createLocalSystemRootDirectory(root("twice", "/b"));
    }

    @Test
    public void hidesDirectoriesFromUsersWithoutReadPermission() throws Exception {
        manager.createLocalSystemRootDirectory(root("secret", "/secret"));
        loginAsUserWithoutRoles("dirReader");
        // dirReader, logged in without roles, must not find secret in the list, and a direct read
        // of it must throw AccessDeniedException.
        assertFalse(manager.getLocalSystemRootDirectories().stream().anyMatch(r -> r.getName().equals("secret")));
        try {
            manager.getLocalSystemRootDirectory("secret");
            // Reaching this line means the read returned, so an AssertionError fails the test; the
            // empty catch is the passing case.
            throw new AssertionError("read without permission");
        } catch (AccessDeniedException expected) {
        }
    }

    /**
     * Builds an unsaved RootDirectory with only name and path set; ids are read later from the
     * objects the manager returns.
     */
    private static RootDirectory root(String name, String path) {
        RootDirectory root = new RootDirectory();
        root.setName(name);
        root.setPath(path);
        return root;
    }
}
