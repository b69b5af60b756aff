/*
 * Implements ProductSecurityManager by forwarding to collaborators. Entity-type registration, the
 * controlled-entity lifecycle, permission checks and role definitions go to the ACL configuration
 * manager. User roles, account listing and password changes go to the account manager, and login
 * and the system token go to the security helper. Most methods are single delegations. The logic
 * of its own is in addRole, which merges the default masks of the parent roles before applying the
 * role's own, and in the account methods, which turn account exceptions into product security
 * exceptions or ignore them. All collaborators are injected through setters.
 */
package com.pb.spectrum.platform.server.config.core.acl.impl;

import com.g1.dcg.server.security.AuthenticationException;
import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.security.AccountInfo;
import com.pb.spectrum.api.security.IdRetrievalStrategy;
import com.pb.spectrum.api.security.ProductAuthenticationException;
import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;
import com.pb.spectrum.api.security.ProductSecurityException;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.api.security.ProductSecurityRole;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityHelper;
import com.pb.spectrum.platform.server.common.security.acl.model.SidDescriptor;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;
import com.pb.spectrum.platform.server.config.core.account.AccountConfigurationManager;
import com.pb.spectrum.platform.server.config.core.account.AccountNotFoundException;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

public class ProductSecurityConfigurationManager implements ProductSecurityManager {

	private AclConfigurationManager aclConfigurationManager;
	private AclSecurityHelper aclSecurityHelper;
	private SecurityHelper securityHelper;
	private AccountConfigurationManager accountConfigurationManager;
	
	public void setAclConfigurationManager(AclConfigurationManager configMgr) {
		this.aclConfigurationManager = configMgr;
	}
	
	public void setAclSecurityHelper(AclSecurityHelper securityHelper) {
		this.aclSecurityHelper = securityHelper;
	}
	
	public void setSecurityHelper(SecurityHelper helper) {
		this.securityHelper = helper;
	}
	
	public void setAccountConfigurationManager(AccountConfigurationManager configMgr) {
		this.accountConfigurationManager = configMgr;
	}
	
	public void registerControlledEntityType(String type,ProductSecurityPermission... allowablePermissions) {
		// The allowed permissions are combined into one mask by convert before registration.
		aclConfigurationManager.registerType(type,ProductSecurityPermission.convert(allowablePermissions),false);
	}
	
	public void unregisterControlledEntityType(String type) throws ProductSecurityException {
		try {
			aclConfigurationManager.unregisterType(type);
		} catch (Exception ex) {
			// Any failure, checked or unchecked, is wrapped with the type name in the message.
			throw new ProductSecurityException("Unable to unregister type=" + type,ex);
		}
	}
	
	public void createControlledEntity(String type,String id) {
		// The overloads all end in the four-argument form, with a null parent and canHaveChildren
		// false as defaults.
		createControlledEntity(type,id,null);
	}
	
	public void createControlledEntity(String type,String id,String parentId) {
		createControlledEntity(type,id,parentId,false);
	}
	
	public void createControlledEntity(String type,String id,boolean canHaveChildren) {
		createControlledEntity(type,id,null,canHaveChildren);
	}
	
	public void createControlledEntity(String type,String id,String parentId,boolean canHaveChildren) {
		aclConfigurationManager.createAce(type,id,parentId,canHaveChildren);
	}
	
	public void updateParent(String type, String id, String newParentId) {
		aclConfigurationManager.updateParent(type, id, newParentId);
	}
	
	public void deleteControlledEntity(String type,String id) {
		aclConfigurationManager.deleteAce(type,id);
	}

	public void addRole(ProductSecurityRole role) {
		// Parent defaults are merged first by OR-ing masks per entity type: parent A giving flow=1
		// and parent B giving flow=4 yields flow=5. Parents whose defaults map is null are
		// skipped.
		Map<String,Integer> sidDefaults = new HashMap<>();
		if(role.getParentRoles()!=null) {
			for(String parentRole : role.getParentRoles()) {
				Map<String,Integer> currentParentDefaults = aclConfigurationManager.getSidDefaults(parentRole,false);
				if(currentParentDefaults!=null) {
					for(String name : currentParentDefaults.keySet()) {
						int mask = currentParentDefaults.get(name);
						if(sidDefaults.containsKey(name)) {
							mask |= sidDefaults.get(name);
						}
						sidDefaults.put(name, mask);
					}
				}
			}
		}
		String roleName = role.getName();
		// Must not be null, since its keys are iterated directly.
		Map<String,ProductSecurityPermission[]> permissions = role.getDefaultPermissions();
		for(String entityType : permissions.keySet()) {
			
			int mask = ProductSecurityPermission.convert(permissions.get(entityType));
			// The role's own mask replaces the inherited one instead of OR-ing with it: with
			// flow=5 inherited and its own flow=2, the result is flow=2.
			sidDefaults.put(entityType, mask);
		}
		// false registers the sid as a role, matching the false used when reading parent defaults.
		aclConfigurationManager.createSid(roleName, false, true, sidDefaults);
	}
	
	public Collection<String> listRoles() {
		// false lists role sids; only each sid's name is returned.
		Collection<SidDescriptor> sids = aclConfigurationManager.listSids(false);
		List<String> roleNames = new ArrayList<>();
		for(SidDescriptor sid : sids) {
			roleNames.add(sid.getId().getSidName());
		}
		return roleNames;
	}
	
	public boolean hasAnyRole(String... roles) {
		return aclSecurityHelper.hasAnyRole(roles);
	}
	
	public Set<String> listUserRoles(String username) throws ProductSecurityException {
		Set<String> roles = new HashSet<>();
		try {
			UserAccount account = accountConfigurationManager.getAccount(username);
			// A null account also leaves the set empty; other account failures become
			// ProductSecurityException.
			if(account!=null) {
				 roles.addAll(account.getRoles());
			}
		} catch (AccountNotFoundException ex) {
			// An unknown user has no roles.
		} catch (AccountConfigurationException ex) {
			throw new ProductSecurityException(ex);
		}
		return roles;
	}
	
	@Transactional
	public void setUserRoles(String username,Set<String> roles) throws ProductSecurityException {
		try {
			UserAccount account = accountConfigurationManager.getAccount(username);
			if(account!=null) {
				account.setRoles(roles);
				accountConfigurationManager.updateAccount(account);
			}
		} catch (AccountNotFoundException ex) {
			// An unknown user is left alone.
		} catch (AccountConfigurationException ex) {
			throw new ProductSecurityException(ex);
		}
	}
	
	public boolean hasPermission(String id, String type, ProductSecurityPermission permission) {
		// permission must not be null, since its mask is read here.
		return aclConfigurationManager.hasPermission(id,type,permission.getMask());
	}

	public void filterCollection(Collection<?> items, String type, ProductSecurityPermission permission,IdRetrievalStrategy idRetriever) {
		aclConfigurationManager.filterCollection(items, type, permission, idRetriever);
	}

	public void checkPermission(String id, String type,ProductSecurityPermission permission) throws ProductSecurityAccessDeniedException {
		if(!hasPermission(id,type,permission)) {
			// The username in the exception comes from the static SecurityHelper, not from the
			// injected helper.
			throw new ProductSecurityAccessDeniedException(SecurityHelper.getLoggedInUsername(), id, type, permission);
		}
	}
	
	public String getCurrentLoggedInUsername() {
		return aclSecurityHelper.getCurrentLoggedInUser();
	}
	
	public Collection<AccountInfo> listUsers() {
		try {
			List<AccountInfo> users = new ArrayList<>();
			// Each account becomes a name and email pair; an account failure is rethrown unchecked
			// because the method declares no checked exception.
			for(UserAccount acct : accountConfigurationManager.getAccounts()) {
				users.add(new AccountInfo(acct.getName(),acct.getEmailAddress()));
			}
			return users;
		} catch (AccountConfigurationException e) {
			throw new RuntimeException(e);
		}
		
	}
	
	public void renameControlledEntity(String type, String id, String newId) {
		aclConfigurationManager.renameAce(type, id, newId);
		
	}
	
	public void copyControlledEntity(String type, String id, String newId, String newParentId) {
		aclConfigurationManager.copyAce(type, id, newId, newParentId);
		
	}

	@Override
	public void login(String username, String password) throws ProductAuthenticationException {
		try {
			securityHelper.login(username, password);
		} catch (AuthenticationException ex) {
			// The cause is dropped and one fixed message is used, so a wrong username and a wrong
			// password are reported the same way.
			throw new ProductAuthenticationException("Invalid username or password.  Unable to authenticate.");
		}
		
	}

	@Override
	public void changePassword(String username, String newPassword) throws ProductSecurityException {
		try {
			accountConfigurationManager.changePassword(username, newPassword);
		} catch (AccountConfigurationException e) {
			// Only the message of the account error is kept; its cause is not attached.
			throw new ProductSecurityException(e.getMessage());
		}
	}
	
	public String getSystemToken() {
		// Read from the injected helper instance rather than static SecurityHelper methods.
		return securityHelper.getSystemToken();
	}

}
