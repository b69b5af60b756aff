/*
 * Exercises the account manager and the product security manager against the suite's shared server
 * context, logged in as admin before each test. Tests add accounts through account(), then check
 * listing, updates, cleanup on removal, and password changes. They also check protection of the
 * admin account, refusal of duplicate or hidden names, the password length policy, and reloading
 * from the store once the cache is cleared. Accounts outlive a test in the shared context, so each
 * test adds its own distinct name.
 */
package com.pb.spectrum.platform.server.config.core.account;

import com.g1.dcg.server.security.AccountPasswordPolicy;
import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.security.ProductAuthenticationException;
import com.pb.spectrum.api.setting.SettingManager;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.account.impl.AccountConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.acl.impl.ProductSecurityConfigurationManager;
import com.pb.spectrum.platform.server.config.core.setting.Setting;
import com.pb.spectrum.platform.server.config.core.setting.SettingConfigurationManager;

import org.junit.Before;
import org.junit.Test;
import org.springframework.security.access.AccessDeniedException;

import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.*;

public class AccountConfigurationTest extends ServerTestSupport {
    private AccountConfigurationManagerImpl accounts;
    private ProductSecurityConfigurationManager product;

    @Before
    public void setUp() throws Exception {
        accounts = bean("accountConfigurationManager", AccountConfigurationManagerImpl.class);
        product = bean("productSecurityConfigurationManager", ProductSecurityConfigurationManager.class);
        // Each test starts as admin; the inherited logout clears the security context afterwards,
        // so a test that logs in as someone else does not carry over into the next.
        loginAsAdmin();
    }

    @Test
    public void accountsAreAddedUpdatedListedAndRemoved() throws Exception {
        accounts.addAccount(account("erin", "user"));
        // Adding erin with the role user should make that role count as assigned.
        assertTrue(accounts.isRoleAssigned("user"));
        UserAccount erin = accounts.getAccount("erin");
        erin.setEmailAddress("erin@localhost");
        accounts.updateAccount(erin);
        assertEquals("erin@localhost", accounts.getAccount("erin").getEmailAddress());
        // Non-privileged listing includes erin but not admin, and the full listing never shows the
        // hidden system account.
        assertTrue(names(accounts.getNonPrivilegedAccounts()).contains("erin"));
        assertFalse(names(accounts.getNonPrivilegedAccounts()).contains("admin"));
        assertFalse(names(accounts.getAccounts()).contains("system"));

        // Logging in as erin with "erin-password" from account() and storing a setting gives her
        // per-user data that her removal must clean up.
        login("erin", "erin-password");
        bean("settingConfigurationManager", SettingConfigurationManager.class).set("app", new Setting("k", "v"));
        // Removal is done as admin, not by the user being removed.
        loginAsAdmin();
        accounts.removeAccount("erin");
        try {
            accounts.getAccount("erin");
            fail("a removed account is gone");
        } catch (AccountNotFoundException expected) {
        }
        // After removal, erin's setting under app and k is gone, and she holds no product roles.
        assertNull(bean("settingConfigurationManager", SettingManager.class).find("erin", "app", "k"));
        assertTrue(product.listUserRoles("erin").isEmpty());
    }

    @Test
    public void passwordsChangeAndLoginChecksThem() throws Exception {
        accounts.addAccount(account("frank", "user"));
        product.changePassword("frank", "new-password");
        // product.login makes frank the current user, which getCurrentLoggedInUsername then
        // reports.
        product.login("frank", "new-password");
        assertEquals("frank", product.getCurrentLoggedInUsername());
        try {
            // The old password, "frank-password", now fails with this fixed message, double space
            // included.
            product.login("frank", "frank-password");
            fail("the old password no longer logs in");
        } catch (ProductAuthenticationException expected) {
            assertEquals("Invalid username or password.  Unable to authenticate.", expected.getMessage());
        }
    }

    @Test
    public void rolesChangeOnlyForAnAdministratorAndNeverForAProtectedUser() throws Exception {
        accounts.addAccount(account("gina", "user"));
        // gina's roles are replaced as a whole by the given set.
        product.setUserRoles("gina", new HashSet<>(Collections.singleton("analyst")));
        assertEquals(Collections.singleton("analyst"), product.listUserRoles("gina"));

        // Asking for the role user on admin leaves admin's roles as exactly admin; the protected
        // account's roles do not change.
        product.setUserRoles("admin", new HashSet<>(Collections.singleton("user")));
        assertEquals(Collections.singleton("admin"), product.listUserRoles("admin"));
        UserAccount admin = accounts.getAccount("admin");
        // Disabling admin fails with a configuration exception, while removing it fails with
        // AccessDeniedException, so the two refusals surface as different exception types.
        admin.setEnabled(false);
        try {
            accounts.updateAccount(admin);
            fail("a protected account cannot be disabled");
        } catch (AccountConfigurationException expected) {
        }
        try {
            accounts.removeAccount("admin");
            fail("a protected account cannot be removed");
        } catch (AccessDeniedException expected) {
        }
    }

    @Test
    public void duplicateAndHiddenAccountsAreRefused() throws Exception {
        accounts.addAccount(account("hank", "user"));
        // Adding hank again and adding the reserved name system both fail as existing accounts,
        // even though system never appears in listings.
        for (String name : new String[] { "hank", "system" }) {
            try {
                accounts.addAccount(account(name, "user"));
                fail(name + " exists");
            } catch (AccountAlreadyExistsException expected) {
            }
        }
        try {
            accounts.getAccount("system");
            fail("system is hidden");
        } catch (AccountNotFoundException expected) {
        }
        try {
            // Updating system is refused with a message that mentions immutable; system() supplies
            // a bare account of that name with the admin role.
            accounts.updateAccount(system());
            fail("system is immutable");
        } catch (AccountConfigurationException expected) {
            assertTrue(expected.getMessage().contains("immutable"));
        }
    }

    @Test
    public void thePasswordPolicyRefusesShortPasswords() throws Exception {
        try {
            // With the policy on and a minimum of 20, account()'s password "ivan-password" has 13
            // characters and is refused; the finally block turns the policy off with length 0 so
            // later tests in the shared context can still add short passwords.
            accounts.updatePasswordPolicy(true, 20);
            AccountPasswordPolicy policy = accounts.getPasswordPolicy();
            assertTrue(policy.isEnableAdvanceControl());
            assertEquals(20, policy.getMinLength());
            try {
                accounts.addAccount(account("ivan", "user"));
                fail("a short password breaks the policy");
            } catch (AccountPasswordPolicyViolationException expected) {
            }
        } finally {
            accounts.updatePasswordPolicy(false, 0);
        }
    }

    @Test
    public void theCacheIsClearedAndReadAgainFromTheStore() throws Exception {
        accounts.addAccount(account("judy", "user"));
        UserAccount judy = accounts.getAccount("judy");
        judy.setEmailAddress("judy@localhost");
        // judy's change is persisted straight through the entity manager, bypassing the account
        // manager, so only after clearAccountCache does getAccount return the stored email instead
        // of a cached copy.
        bean("entityManager", EntityManager.class).persist(judy);
        accounts.clearAccountCache();
        assertEquals("judy@localhost", accounts.getAccount("judy").getEmailAddress());
    }

    /**
     * Builds an unsaved account named system with the admin role and no password, enough for
     * updateAccount to meet that name.
     */
    private static UserAccount system() {
        UserAccount system = new UserAccount();
        system.setName("system");
        system.setRoles(new HashSet<>(Collections.singleton("admin")));
        return system;
    }

    /**
     * Gives each account the password of its name plus "-password", so frank gets
     * "frank-password", and one role in a mutable set.
     */
    static UserAccount account(String name, String role) {
        UserAccount account = new UserAccount();
        account.setName(name);
        account.setPassword(name + "-password");
        account.setRoles(new HashSet<>(Collections.singleton(role)));
        return account;
    }

    /**
     * Collects account names into a set so membership checks ignore order and duplicates.
     */
    private static java.util.Collection<String> names(java.util.Collection<UserAccount> accounts) {
        java.util.Collection<String> names = new HashSet<>();
        for (UserAccount account : accounts) {
            names.add(account.getName());
        }
        return names;
    }
}
