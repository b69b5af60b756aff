/*
 * Manages user accounts stored in a persistent entity cache keyed by account name, and keeps each
 * account's ACL identity and ACL entry in step with it. New and changed accounts are checked
 * against a password policy entity before they are stored, and removing an account also clears its
 * ACL records and its settings. Configured sets of protected and immutable user names limit what
 * updates and removals may do, and the "system" account is hidden from lookups and listings. The
 * collaborators arrive through setters, and start registers the user ACL type with the ACL
 * manager.
 */
package com.pb.spectrum.platform.server.config.core.account.impl;

import com.g1.dcg.server.security.AccountPasswordPolicy;
import com.g1.dcg.server.security.AccountPasswordPolicyEntity;
import com.g1.dcg.server.security.RoleConstants;
import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.cache.PersistentEntityCache;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.security.acl.impl.SpectrumPrivilegedRoles;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;
import com.pb.spectrum.platform.server.config.core.account.AccountAlreadyExistsException;
import com.pb.spectrum.platform.server.config.core.account.AccountConfigurationManager;
import com.pb.spectrum.platform.server.config.core.account.AccountNotFoundException;
import com.pb.spectrum.platform.server.config.core.account.AccountPasswordPolicyViolationException;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.setting.SettingConfigurationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of AccountConfigurationManager, also exposed over JMX
 * as com.pb.spectrum.platform.config:manager=AccountConfigurationManager.
 */
@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=AccountConfigurationManager", description = "Account Configuration Manager")
public class AccountConfigurationManagerImpl implements AccountConfigurationManager, RoleConstants {

    /**
     * Name that getAccount reports as not found and that getAccounts leaves out, even when it is
     * stored in the cache.
     */
    private static final String SYSTEM_ACCOUNT = "system";
	private static final Log log = LogFactory.getLog(AccountConfigurationManager.class);
	private static final String OBJECT_TYPE = "Account";


	/**
	 * Only store of accounts here; get returns null for an unknown name, and the duplicate and
	 * existence checks rely on that.
	 */
	private PersistentEntityCache<String, UserAccount> accountEntityCache;
	private AclConfigurationManager aclConfigurationManager;
	private AccountPasswordPolicyEntity accountPasswordPolicyEntity;
	/**
	 * Used only by getNonPrivilegedAccounts to decide whether a role is privileged.
	 */
	private SpectrumPrivilegedRoles privilegedRoles   ;
	private SettingConfigurationManager settingConfigurationManager;
	/**
	 * Names that cannot be removed or disabled and whose roles updates cannot change; a null set
	 * means no name is protected.
	 */
	private Set<String> protectedUsers;
	/**
	 * Names whose accounts updateAccount always rejects; a null set means no name is immutable.
	 */
	private Set<String> immutableUsers;

	public void setAccountEntityCache(PersistentEntityCache<String, UserAccount> accountEntityCache) {
		this.accountEntityCache = accountEntityCache;
	}

	public void setAclConfigurationManager(AclConfigurationManager configMgr) {
		this.aclConfigurationManager = configMgr;
	}

	public void setPrivilegedRoles(SpectrumPrivilegedRoles roles) {
		this.privilegedRoles = roles;
	}

	public void setProtectedUsers(Set<String> users) {
	    protectedUsers = users;
	}

	public void setImmutableUsers(Set<String> immutableUsers) {
	    this.immutableUsers = immutableUsers;
	}

	public void setAccountPasswordPolicyEntity(AccountPasswordPolicyEntity accountPasswordPolicyEntity) {
	    this.accountPasswordPolicyEntity = accountPasswordPolicyEntity;
	}

	public void setSettingConfigurationManager(SettingConfigurationManager settingConfigurationManager) {
		this.settingConfigurationManager = settingConfigurationManager;
	}

	@SystemMethod
	public void start() throws Exception {
		log.info("Started");
		// Registers the user ACL type that the entries created in addAccount and deleted in
		// removeAccount refer to.
		aclConfigurationManager.registerType(AccountConfigurationManager.USER_ACL_TYPE, 15, true);
	}

	public void stop() {
		log.info("Stopped");
	}


    @Override
    @Transactional
	@PreAuthorize("hasPermission(#account.name, '" + USER_ACL_TYPE + "', 'CREATE')")
	public void addAccount(UserAccount account) throws AccountConfigurationException {
		// The duplicate and password checks both run before anything is written, so a rejected
		// account leaves no cache entry, identity or ACL entry behind.
		String name = account.getName();
		UserAccount existingAccount = accountEntityCache.get(name);
		if (existingAccount != null) {
			throw new AccountAlreadyExistsException("Account already exists: " + name);
		}

		if (!accountPasswordPolicyEntity.validate(account)) {
		    throw new AccountPasswordPolicyViolationException("Account " + name + " violated password policy");
		}

		accountEntityCache.put(account);
		// Creates an ACL identity named after the account, then an entry of the user type on the
		// account's own name.
		aclConfigurationManager.createSid(name, true, false, Collections.EMPTY_MAP);
		aclConfigurationManager.createAce(USER_ACL_TYPE, name, name);
	}


    @Override
    @Transactional
	@PreAuthorize("hasPermission(#account.name, '" + USER_ACL_TYPE + "', 'WRITE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true,
    objectId = "#account.name", objectType = OBJECT_TYPE, tags = {"Configuration", "Security"})
	public void updateAccount(UserAccount account) throws AccountConfigurationException {
	    // Checked first because every later step dereferences the account.
	    if (account == null) {
    	    throw new IllegalArgumentException("Cannot update null account");
	    }

		// The stored copy serves as the existence check and, for protected users, as the source of
		// the roles that are kept.
		UserAccount existingAccount = accountEntityCache.get(account.getName());
		if (existingAccount == null) {
		    throw new AccountConfigurationException("Account [" + account.getName() + "] doesn't exist and cannot be updated");
		}

		if (isImmutableUser(account)) {
		    throw new AccountConfigurationException("Cannot modify immutable account " + account.getName());
		}

		// The policy runs only when the incoming account carries a password; with a null password
		// the check is skipped.
		if (account.getPassword() != null && !accountPasswordPolicyEntity.validate(account)) {
		    throw new AccountPasswordPolicyViolationException("Account " + account.getName() + " violated password policy");
		}

		if (isProtectedUser(account)) {
		    if (account.isEnabled() == false) {
		        throw new AccountConfigurationException("Cannot disable account " + account.getName());
		    }

		    // Role edits on a protected account are dropped without an error: the stored roles
		    // replace the incoming ones.
		    account.setRoles(existingAccount.getRoles());
		} else if (isDifferentSets(account.getRoles(), existingAccount.getRoles()) && !canModifyRoles()) {
		    throw new AccountConfigurationException("Cannot modify roles for user '" + account.getName() + "'");
		}

		// The incoming object replaces the stored record in full.
		accountEntityCache.put(account);
	}

    @Override
    public void changePassword(String username, String newPassword) throws AccountConfigurationException {
        // getAccount throws for a missing name or for "system", so userAccount is never null here;
        // newPassword is dereferenced, so it must not be null.
        UserAccount userAccount = getAccount(username);
        // An unchanged password skips the update entirely.
        if(!newPassword.equals(userAccount.getPassword())) {
            userAccount.setPassword(newPassword);
            // The change goes through updateAccount, so the immutable, password policy and
            // protected-user rules all apply.
            updateAccount(userAccount);
        }
    }

    @Override
    @Transactional
	@PreAuthorize("hasPermission(#name, '" + USER_ACL_TYPE + "', 'DELETE')")
    public void removeAccount(String name) throws AccountConfigurationException {
		if (name == null) {
			throw new AccountConfigurationException("Null account name provided for removal");
		}
		// A name made only of whitespace, such as "  ", also counts as empty.
		if (name.trim().equals("")) {
			throw new AccountConfigurationException("Empty account name provided for removal");
		}
		// Protected names are refused with Spring Security's AccessDeniedException, not
		// AccountConfigurationException.
		if (isProtectedUser(name)) {
			throw new AccessDeniedException("Cannot remove " + name + " account");
		}

		// A missing account surfaces here as AccountNotFoundException, before any cleanup starts.
		UserAccount account = getAccount(name);

		if (account != null) {
			// Cleanup drops the cache entry, then the ACL entry, then the ACL identity, and
			// finally the settings kept under the account name.
			accountEntityCache.remove(name);
			aclConfigurationManager.deleteAce(USER_ACL_TYPE, account.getName());
			aclConfigurationManager.deleteSid(account.getName(), true);
			settingConfigurationManager.remove(account.getName());
		}
	}

    @Override
	@PreAuthorize("hasPermission(#name, '" + USER_ACL_TYPE + "', 'READ')")
    public UserAccount getAccount(String name) throws AccountConfigurationException {

		UserAccount account;
		try {
			account = accountEntityCache.get(name);
			// "system" is reported as not found even when the cache holds it.
			if (isSystemAccount(name) || account == null) {
				throw new AccountNotFoundException("UserAccount not found for " + name);
			}

		} catch (AccountConfigurationException e) {
			throw e;
		} catch (Exception e) {
			throw new AccountConfigurationException(e);
		}

		return account;
	}


    @Override
    @ManagedAttribute(description = "Get all accounts")
	@PostFilter("hasPermission(filterObject.name, '" + USER_ACL_TYPE + "', 'READ')")
    public Collection<UserAccount> getAccounts() throws AccountConfigurationException {
		// Queries every stored account and drops "system"; the @PostFilter then removes the
		// accounts the caller may not read.
		Collection<UserAccount> filteredAccounts = new ArrayList<UserAccount>();
		Select select = accountEntityCache.createStatementBuilder().select(UserAccount.class);
		Collection<UserAccount> accounts = accountEntityCache.query(select);

		for (UserAccount account : accounts) {
			if(!account.getName().equals(SYSTEM_ACCOUNT))
				filteredAccounts.add(account);
		}

		return filteredAccounts;
	}

    @Override
	public List<UserAccount> getNonPrivilegedAccounts() throws AccountConfigurationException {
		// An account is left out if any one of its roles is privileged; an account with no roles
		// counts as non-privileged.
		List<UserAccount> nonPrivilegedAccounts = new ArrayList<UserAccount>();
		for (UserAccount acct : getAccounts()) {
			boolean privileged = false;
			for (String role : acct.getRoles()) {
				if (privilegedRoles.isPrivileged(role, false)) {
					privileged = true;
					break;
				}
			}
			if (!privileged)
				nonPrivilegedAccounts.add(acct);
		}

		return nonPrivilegedAccounts;
	}


    @Override
    @ManagedAttribute(description = "Get account password policy")
    @PreAuthorize("hasDefaultPermission('" + SECURITY_CONFIG_ACL_TYPE + "', 'READ')")
    public AccountPasswordPolicy getPasswordPolicy() throws AccountConfigurationException {
        return accountPasswordPolicyEntity.getPasswordPolicy();
    }

    @ManagedOperation(description = "Update account password policy")
    @ManagedOperationParameters({
        @ManagedOperationParameter(name = "enableAdvanceControl", description = "Required field. Enable Account Password Policy for all users"),
        @ManagedOperationParameter(name = "minLength", description = "Required field. Minimum password length")
    })
    @PreAuthorize("hasDefaultPermission('" + SECURITY_CONFIG_ACL_TYPE + "', 'WRITE')")
    public void updatePasswordPolicy(boolean enableAdvanceControl, int minLength) throws AccountConfigurationException {
        // Takes the current policy, sets its two fields and saves it through the interface method.
        AccountPasswordPolicy passwordPolicy = accountPasswordPolicyEntity.getPasswordPolicy();
        passwordPolicy.setEnableAdvanceControl(enableAdvanceControl);
        passwordPolicy.setMinLength(minLength);

        updatePasswordPolicy(passwordPolicy);
    }


    @ManagedOperation(description = "Clear account cache")
    public void clearAccountCache() {
    	accountEntityCache.clear();
    }

    @Override
    @Transactional
	@PreAuthorize("hasDefaultPermission('" + SECURITY_CONFIG_ACL_TYPE + "', 'WRITE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true,
    objectId = "AccountPasswordPolicy", objectType = OBJECT_TYPE, tags = {"Configuration", "Security"})
    public void updatePasswordPolicy(AccountPasswordPolicy passwordPolicy) throws AccountConfigurationException {
        accountPasswordPolicyEntity.updatePasswordPolicy(passwordPolicy);
    }

    @Override
    public boolean isRoleAssigned(String role) {
        // Scans all stored accounts, "system" included, and returns on the first one holding the
        // role; with no accounts the result is false.
        Select select = accountEntityCache.createStatementBuilder().select(UserAccount.class);
        Collection<UserAccount> userAccounts = accountEntityCache.query(select);
        for (UserAccount userAccount : userAccounts) {
            if (userAccount.getRoles().contains(role)) {
                return true;
            }
        }
        return false;
    }

    private boolean isProtectedUser(UserAccount account) {
        // A null account or a null name set yields false.
        return account != null ? isProtectedUser(account.getName()) : false;
    }

    private boolean isProtectedUser(String name) {
        return protectedUsers != null ? protectedUsers.contains(name) : false;
    }

    private boolean isImmutableUser(UserAccount account) {
        return account != null ? isImmutableUser(account.getName()) : false;
    }

    private boolean isImmutableUser(String name) {
        return immutableUsers != null ? immutableUsers.contains(name) : false;
    }

    /**
     * Compares two role sets. When both are non-null they match if each contains the other, so
     * order does not matter; otherwise null counts as empty. Examples: null vs {} gives false,
     * {user} vs null gives true, {a, b} vs {b, a} gives false.
     */
    private boolean isDifferentSets(Set set1, Set set2) {
        boolean ret = false;
        if (set1 != null && set2 != null) {
            ret = !(set1.containsAll(set2) && set2.containsAll(set1));
        }
        else if (set1 != null && !set1.isEmpty() || set2 != null && !set2.isEmpty()) {
            ret = true;
        }

        return ret;
    }

    private boolean canModifyRoles() {
        // Without an authentication the caller may not change roles.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            return false;
        }
        // The granted authorities are checked first; example: an authority "superuser" returns
        // true without reading the cache.
        if (authentication.getAuthorities() != null) {
            for (GrantedAuthority authority : authentication.getAuthorities()) {
                if (isRoleModifier(authority.getAuthority())) {
                    return true;
                }
            }
        }
        // Falls back to the stored roles of the account named by the authentication.
        UserAccount current = accountEntityCache.get(authentication.getName());
        if (current == null || current.getRoles() == null) {
            return false;
        }
        for (Object role : current.getRoles()) {
            if (role != null && isRoleModifier(role.toString())) {
                return true;
            }
        }
        return false;
    }

    private boolean isRoleModifier(String role) {
        // ADMIN_ROLE comes from RoleConstants; the match is exact and case-sensitive.
        return ADMIN_ROLE.equals(role) || "superuser".equals(role);
    }

    private boolean isSystemAccount(String name) {
        return SYSTEM_ACCOUNT.equals(name);
    }
}
