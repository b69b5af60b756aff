package com.pb.spectrum.platform.server.config.core.account;

import com.g1.dcg.server.security.AccountPasswordPolicy;
import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;

import java.util.Collection;

/**
 * Manages accounts for the system.
 */
public interface AccountConfigurationManager {

	/**
	 * ACL type named in every account permission check of the implementation and registered at its
	 * start.
	 */
	public static final String USER_ACL_TYPE = "Platform.User";

	public static final String SECURITY_CONFIG_ACL_TYPE = "Platform.System Security Configuration";

	/**
	 * Adds an account to the system.
	 * 
	 * @param account
	 *            The account to add.
	 */
	public void addAccount(UserAccount account) throws AccountConfigurationException;

	/**
	 * Updates the persistent store with the input account.
	 * 
	 * @param account
	 *            The updated account in memory.
	 */
	public void updateAccount(UserAccount account) throws AccountConfigurationException;

	/**
	 * Removes an account from the system
	 * @param name
	 * @throws AccountConfigurationException
	 */
	public void removeAccount(String name) throws AccountConfigurationException;

	/**
	 * Retrieves an account based on user name.
	 * 
	 * @param name
	 *            The user name to resolve.
	 * @return
	 *         The associated account.
	 */
	public UserAccount getAccount(String name) throws AccountConfigurationException;

	/**
	 * Retrieves all accounts in the system, or
	 * an empty collection if no accounts could be found.
	 * 
	 * @return
	 *         A list of accounts in the system.
	 */
	public Collection<UserAccount> getAccounts() throws AccountConfigurationException;

	/**
	 * Accounts for which no role is reported privileged. An account with no roles counts as
	 * non-privileged.
	 */
	public Collection<UserAccount> getNonPrivilegedAccounts() throws AccountConfigurationException;

    public AccountPasswordPolicy getPasswordPolicy() throws AccountConfigurationException;

    public void updatePasswordPolicy(AccountPasswordPolicy passwordPolicy) throws AccountConfigurationException;

    /**
     * Replaces the stored password of an existing account, subject to the same checks as an
     * account update.
     */
    public void changePassword(String username, String newPassword) throws AccountConfigurationException;

    /**
     * True when any stored account holds the role.
     */
    public boolean isRoleAssigned(String role);


}
