/*
 * Exercises the ACL manager in the shared server context, logged in as admin before each test. The
 * tests cover the authorization flag and its storage as a manager property, registering permission
 * types, and the tree of controlled entities. They also cover roles as SIDs with inherited
 * defaults, per-entity overrides, and what a user without permissions may see. Types are
 * registered under Test.* names to keep them apart from built-in types. Two tests build a fresh
 * AclConfigurationManagerImpl with new, to check what is loaded from the store rather than held in
 * the shared bean.
 */
package com.pb.spectrum.platform.server.config.core.acl;

import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.security.Ace;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.api.security.ProductSecurityRole;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.account.AccountConfigurationManager;
import com.pb.spectrum.platform.server.config.core.acl.impl.AclConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.acl.impl.ProductAclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.acl.impl.ProductSecurityConfigurationManager;
import com.pb.spectrum.platform.server.config.core.manager.ManagerPersistenceException;
import com.pb.spectrum.platform.server.config.core.manager.ManagerProperty;
import com.pb.spectrum.platform.server.config.core.manager.ManagerPropertyKey;

import org.junit.Before;
import org.junit.Test;
import org.springframework.security.access.AccessDeniedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class AclConfigurationTest extends ServerTestSupport {
    private AclConfigurationManager acl;

    @Before
    public void setUp() throws Exception {
        acl = bean("aclConfigurationManager", AclConfigurationManager.class);
        loginAsAdmin();
    }

    @Test
    public void authorizationFlagIsStoredAndLoadedByAFreshManager() throws Exception {
        // The flag is restored in finally because the shared context outlives this test, and a
        // disabled flag would otherwise leak into later tests.
        try {
            acl.setAuthorizationEnabled(false);
            // The flag is stored as the string "false" under the owner accessManager and the key
            // authorizationEnabled.
            ManagerProperty stored = bean("entityManager", EntityManager.class)
                    .find(ManagerProperty.class, new ManagerPropertyKey("accessManager", "authorizationEnabled"));
            assertEquals("false", stored.getValue());
            // A fresh manager reads false from the store, not from the shared bean's memory.
            assertFalse(new AclConfigurationManagerImpl().getAuthorizationEnabled());
        } finally {
            acl.setAuthorizationEnabled(true);
        }
        assertTrue(acl.getAuthorizationEnabled());
    }

    @Test
    public void aStoredPropertyThatCannotBeLoadedFailsTheFreshManager() throws Exception {
        EntityManager store = bean("entityManager", EntityManager.class);
        // Stores a property under accessManager with the key retiredSetting; a fresh manager that
        // loads it is expected to fail with ManagerPersistenceException.
        store.persist(new ManagerProperty("accessManager", "retiredSetting", String.class.getName(), "x"));
        try {
            new AclConfigurationManagerImpl().getAuthorizationEnabled();
            fail("read without the stored properties");
        } catch (Exception expected) {
            assertTrue(expected instanceof ManagerPersistenceException);
        } finally {
            // Removed in finally so that the stored property cannot break fresh managers in later
            // tests.
            store.remove(ManagerProperty.class, new ManagerPropertyKey("accessManager", "retiredSetting"));
        }
    }

    @Test
    public void typesAreRegisteredAndUnregistered() {
        // The built-in role type is expected to be registered already with mask 15.
        assertEquals(Integer.valueOf(15), acl.getTypes().get(AclConfigurationManager.ROLE_ACL_TYPE));
        // registerType stores the mask under the type name, so getTypes then reports 3.
        acl.registerType("Test.Type", 3, true);
        assertEquals(Integer.valueOf(3), acl.getTypes().get("Test.Type"));
        acl.unregisterType("Test.Type");
        assertFalse(acl.getTypes().containsKey("Test.Type"));
    }

    @Test
    public void controlledEntitiesAreCreatedMovedRenamedCopiedAndDeleted() {
        acl.registerType("Test.Folder", 15, true);
        // Creates root and other, puts child under root, renames child to renamed, copies it to
        // copy with a null argument, and then moves copy under other.
        acl.createAce("Test.Folder", "root", null, true);
        acl.createAce("Test.Folder", "other", "owner");
        acl.createAce("Test.Folder", "child", "root", false);
        acl.renameAce("Test.Folder", "child", "renamed");
        acl.copyAce("Test.Folder", "renamed", "copy", null);
        acl.updateParent("Test.Folder", "copy", "other");
        assertEquals(new HashSet<>(Arrays.asList("root", "other", "renamed", "copy")), ids(acl.getEntities("Test.Folder")));
        // Deleting root also removes renamed, which sits beneath it, while copy survives because
        // it now sits under other, so four ids shrink to two.
        acl.deleteAce("Test.Folder", "root");
        assertEquals(new HashSet<>(Arrays.asList("other", "copy")), ids(acl.getEntities("Test.Folder")));
        try {
            // A parent id that does not exist is refused with IllegalArgumentException.
            acl.createAce("Test.Folder", "orphan", "missing", false);
            fail("a missing parent is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void rolesAreSidsWithDefaultsInheritedFromTheirParents() {
        ProductSecurityConfigurationManager product = bean("productSecurityConfigurationManager", ProductSecurityConfigurationManager.class);
        acl.registerType("Test.Report", 47, true);
        // reader grants READ on Test.Report; writer names reader as its parent and sets no
        // defaults of its own.
        product.addRole(role("reader", null, ProductSecurityPermission.READ));
        product.addRole(role("writer", Collections.singletonList("reader"), null));
        assertTrue(product.listRoles().containsAll(Arrays.asList("reader", "writer")));
        // writer's default on Test.Report comes out as 1, inherited from reader, so READ maps to
        // mask 1 here.
        assertEquals(Integer.valueOf(1), acl.getSidDefaults("writer", false).get("Test.Report"));
        // A SID made from a product role reports itself as read-only.
        assertTrue(acl.getSid("writer", false).isReadOnly());

        // A SID created directly takes its defaults from the map, 3 for Test.Report, and getSid
        // returns null once it is deleted.
        acl.createSid("tester", false, false, Collections.singletonMap("Test.Report", 3));
        assertEquals(Integer.valueOf(3), acl.getSidDefaults("tester", false).get("Test.Report"));
        acl.deleteSid("tester", false);
        assertNull(acl.getSid("tester", false));
    }

    @Test
    public void overridesChangeTheEffectivePermissionOfOneEntity() throws Exception {
        ProductAclConfigurationManager productAcl = bean("productAclConfigurationManager", ProductAclConfigurationManager.class);
        acl.registerType("Test.Flow", 47, true);
        // flowRole defaults to 1 on Test.Flow, so the new entity f1 reads 1 until setPermissions
        // overrides it with 3.
        acl.createSid("flowRole", false, false, Collections.singletonMap("Test.Flow", 1));
        acl.createAce("Test.Flow", "f1");
        assertEquals(1, productAcl.getPermissions("flowRole", false, "Test.Flow", "f1"));
        productAcl.setPermissions("flowRole", false, "Test.Flow", "f1", 3);
        assertEquals(3, productAcl.getPermissions("flowRole", false, "Test.Flow", "f1"));
        // Setting 0 is kept as a single override whose deny mask is 63, which covers every bit of
        // the type's mask 47.
        productAcl.setPermissions("flowRole", false, "Test.Flow", "f1", 0);
        assertEquals(0, productAcl.getPermissions("flowRole", false, "Test.Flow", "f1"));
        Collection<Ace> overrides = acl.getOverrides("flowRole", false);
        assertEquals(1, overrides.size());
        assertEquals(63, overrides.iterator().next().getDenyMask());
        // deleteOverrides drops every override of the SID, leaving none to list.
        acl.deleteOverrides("flowRole", false);
        assertTrue(acl.getOverrides("flowRole", false).isEmpty());
    }

    @Test
    public void aUserWithoutPermissionIsDeniedAndSeesOnlyWhatItMayRead() throws Exception {
        AccountConfigurationManager accounts = bean("accountConfigurationManager", AccountConfigurationManager.class);
        // carol and dave get empty role sets; the only thing carol receives is one override on her
        // own user entity, with the values 1 and 0.
        accounts.addAccount(account("carol"));
        accounts.addAccount(account("dave"));
        acl.setOverrides("carol", true, Collections.singletonList(new Ace(AccountConfigurationManager.USER_ACL_TYPE, "carol", 1, 0)));
        login("carol", "carol-password");
        try {
            // As carol, turning authorization off is denied.
            acl.setAuthorizationEnabled(false);
            fail("carol may not turn access control off");
        } catch (AccessDeniedException expected) {
        }
        List<String> names = new ArrayList<>();
        // Listing accounts as carol leaves only her own, because the listing filters out what she
        // may not read.
        for (UserAccount account : accounts.getAccounts()) {
            names.add(account.getName());
        }
        assertEquals(Collections.singletonList("carol"), names);
        try {
            // Reading dave directly is denied with an exception instead of being filtered.
            accounts.getAccount("dave");
            fail("carol may not read dave");
        } catch (AccessDeniedException expected) {
        }
    }

    /**
     * Gives the account an empty role set, so it gets no permissions from roles; its password is
     * the name plus "-password".
     */
    static UserAccount account(String name) {
        UserAccount account = new UserAccount();
        account.setName(name);
        account.setPassword(name + "-password");
        account.setRoles(new HashSet<String>());
        return account;
    }

    /**
     * Collects entity ids into a set so the comparison ignores order.
     */
    private static Collection<String> ids(Collection<ControlledEntity> entities) {
        Collection<String> ids = new HashSet<>();
        for (ControlledEntity entity : entities) {
            ids.add(entity.getId());
        }
        return ids;
    }

    /**
     * Builds an anonymous product role; a null permission leaves its defaults empty, otherwise it
     * grants that one permission on Test.Report, and parents may be null.
     */
    private static ProductSecurityRole role(final String name, final Collection<String> parents, final ProductSecurityPermission permission) {
        final Map<String, ProductSecurityPermission[]> defaults = new HashMap<>();
        if (permission != null) {
            defaults.put("Test.Report", new ProductSecurityPermission[] { permission });
        }
        return new ProductSecurityRole() {
            public String getName() {
                return name;
            }

            public Collection<String> getParentRoles() {
                return parents;
            }

            public Map<String, ProductSecurityPermission[]> getDefaultPermissions() {
                return defaults;
            }
        };
    }
}
