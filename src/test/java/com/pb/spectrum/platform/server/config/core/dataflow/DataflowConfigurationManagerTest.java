/*
 * Tests the dataflow configuration manager through its bean and its MBean. Adding a dataflow must
 * record the creator, grant an ACL entry and write audit records, and deleting it must remove both
 * the dataflow and that entry. The other tests cover refusing a name already used by a dataflow or
 * a stage, denying users without roles, and the check-out rules that control updates. setUp logs
 * in as admin and takes the manager and the persistence manager, and the check-out test reads and
 * changes the holder through the persistence manager directly.
 */
package com.pb.spectrum.platform.server.config.core.dataflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.spectrum.platform.server.common.security.acl.memory.MemoryAclService;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.DataflowConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.dataflow.persistence.DataflowPersistenceManager;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Before;
import org.junit.Test;
import org.springframework.security.access.AccessDeniedException;

public class DataflowConfigurationManagerTest extends ServerTestSupport {
    /**
     * JMX signature for the operations taking one String argument.
     */
    private static final String[] NAME = {String.class.getName()};

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private ObjectName mbean;
    private DataflowConfigurationManagerImpl manager;
    private DataflowPersistenceManager persistence;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        mbean = new ObjectName("com.pb.spectrum.platform.config:manager=DataflowConfigurationManager");
        manager = bean("dataflowConfigurationManager", DataflowConfigurationManagerImpl.class);
        persistence = bean("dataflowPersistenceManager", DataflowPersistenceManager.class);
    }

    /**
     * True when the in-memory ACL service holds an entry for this id under the given entity type.
     */
    private boolean hasAce(String type, String id) {
        return bean("aclService", MemoryAclService.class).getEntities(type).containsKey(id);
    }

    @Test
    public void addsGetsListsUpdatesAndDeletesDataflows() throws Exception {
        // Collects every message logged to the "audit" logger while the handler is attached; the
        // list is thread-safe in case records arrive from another thread.
        List<String> audit = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                audit.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("audit").addHandler(handler);
        manager.addDataflow(Dataflows.job("df-store"));
        assertEquals(true, server.invoke(mbean, "dataflowExists", new Object[] {"df-store"}, NAME));
        DataflowVersionDefinition stored =
                (DataflowVersionDefinition) server.invoke(mbean, "getDataflow", new Object[] {"df-store"}, NAME);
        // The creator is the logged-in user from setUp.
        assertEquals("admin", stored.getCreatedBy());
        assertEquals(2, stored.getStages().size());
        // Adding a dataflow grants an ACL entry under "Platform.Dataflow".
        assertTrue(hasAce("Platform.Dataflow", "df-store"));
        List<?> list = (List<?>) server.invoke(mbean, "listDataflows", new Object[0], new String[0]);
        assertTrue(list.stream().anyMatch(d -> ((DataflowDescriptor) d).getName().equals("df-store")));

        stored.setVendor("acme");
        // The update succeeds because adding left the dataflow checked out to admin, as
        // checkOutCheckInAndForceCheckIn shows.
        manager.updateDataflow(stored);
        assertEquals("acme", manager.getDataflow("df-store").getVendor());

        manager.deleteDataflow("df-store");
        assertFalse(manager.dataflowExists("df-store"));
        // Deleting must also remove the ACL entry granted at add time.
        assertFalse(hasAce("Platform.Dataflow", "df-store"));
        // Detached before asserting so records from later tests are not collected.
        Logger.getLogger("audit").removeHandler(handler);
        // Each of the three operations needs its own audit message naming the event, the dataflow
        // and the user.
        for (String event : new String[] {"Create", "Update", "Delete"}) {
            assertTrue(audit.toString(), audit.stream().anyMatch(line -> line.contains("event=" + event)
                    && line.contains("objectId=df-store") && line.contains("user=admin")));
        }
    }

    @Test
    public void nameTakenByDataflowOrStageIsRefused() throws Exception {
        manager.addDataflow(Dataflows.job("df-dup"));
        // The second name is a stage name, so a dataflow may not take a name a stage already uses;
        // both clashes report "already exists".
        for (String name : new String[] {"df-dup", "Write to File"}) {
            try {
                manager.addDataflow(Dataflows.job(name));
                fail("added " + name);
            } catch (DataflowConfigurationException expected) {
                assertTrue(expected.getMessage().contains("already exists"));
            }
        }
    }

    @Test
    public void addIsDeniedWithoutPermission() throws Exception {
        loginAsUserWithoutRoles("df-user");
        try {
            manager.addDataflow(Dataflows.job("df-denied"));
            fail("added without permission");
        } catch (AccessDeniedException expected) {
        }
        // Logs back in as admin so the existence check itself is permitted.
        loginAsAdmin();
        assertFalse(manager.dataflowExists("df-denied"));
    }

    @Test
    public void checkOutCheckInAndForceCheckIn() throws Exception {
        manager.addDataflow(Dataflows.job("df-lock"));
        // Adding leaves the new dataflow checked out to its creator.
        assertEquals("admin", persistence.getCheckedOutUser("df-lock"));
        server.invoke(mbean, "checkIn", new Object[] {"df-lock"}, NAME);
        assertNull(persistence.getCheckedOutUser("df-lock"));
        // After check-in, an update is refused because nobody holds the dataflow.
        assertUpdateRefused("df-lock", "not checked out");

        manager.checkOut("df-lock");
        // The persistence manager reassigns the lock to another user, so admin's own check-out no
        // longer lets it update.
        persistence.checkOut("df-lock", "someone");
        assertUpdateRefused("df-lock", "checked out to someone");
        // A forced check-in clears the lock whoever holds it.
        server.invoke(mbean, "forceCheckIn", new Object[] {"df-lock"}, NAME);
        assertNull(persistence.getCheckedOutUser("df-lock"));
    }

    /**
     * Re-saves the stored definition unchanged and expects a refusal whose message contains the
     * given reason.
     */
    private void assertUpdateRefused(String name, String reason) throws Exception {
        try {
            manager.updateDataflow(manager.getDataflow(name));
            fail("updated " + name);
        } catch (DataflowConfigurationException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(reason));
        }
    }
}
