/*
 * Lets callers read and set permission bitmasks for a named user or role on a secured entity,
 * through the ProductAclManager interface and as JMX operations. Reads work in two steps: build an
 * Authentication, then ask the ACL security helper for the mask. For a user the Authentication
 * carries the roles taken from the account manager; otherwise it is built for the named sid or
 * taken from the current caller. Writes for a single entity load the sid's whole override list,
 * change or append one Ace, and pass the full list back to the ACL configuration manager. The
 * collaborators are injected through setters and must be set before the methods that use them.
 */
package com.pb.spectrum.platform.server.config.core.acl.impl;

import com.g1.dcg.server.security.RoleConstants;
import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.security.Ace;
import com.pb.spectrum.api.security.ProductAclManager;
import com.pb.spectrum.api.security.ProductSecurityException;
import com.pb.spectrum.api.security.Securable;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityHelper;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityUtil;
import com.pb.spectrum.platform.server.common.security.acl.domain.SpectrumPermission;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;
import com.pb.spectrum.platform.server.config.core.account.AccountConfigurationManager;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.core.Authentication;

@ManagedResource(objectName="com.pb.spectrum.platform.config:manager=ProductAclConfigurationManager",
		description = "Product ACL Configuration Manager")
public class ProductAclConfigurationManager implements ProductAclManager {

	private AccountConfigurationManager accountConfigurationManager;
	private AclConfigurationManager aclConfigurationManager;
	private AclSecurityHelper aclSecurityHelper;
	/**
	 * Looked up by each Permission's own mask to get the name stored on a Securable.
	 */
	private Map<Integer,String> permissionStrings;
	
	public void setAccountConfigurationManager(AccountConfigurationManager configMgr) {
		this.accountConfigurationManager = configMgr;
	}
	
	public void setAclConfigurationManager(AclConfigurationManager configMgr) {
		this.aclConfigurationManager = configMgr;
	}
	
	public void setAclSecurityHelper(AclSecurityHelper securityHelper) {
		this.aclSecurityHelper = securityHelper;
	}
	
	public void setPermissionStrings(Map<Integer,String> permissionStrings) {
		this.permissionStrings = permissionStrings;
	}

	@SystemMethod
	@ManagedOperation(description = "Get permission overrides for sid/entity")
	@ManagedOperationParameters({
		@ManagedOperationParameter(name="sid",description="User or role name"),
		@ManagedOperationParameter(name="principal",description="True for user, false for role"),
		@ManagedOperationParameter(name="entityType",description="Secured Entity type name"),
		@ManagedOperationParameter(name="entityId",description="Secured Entity ID")		
	})
	public int getPermissions(final String sid, boolean principal, final String entityType, final String entityId)
			throws ProductSecurityException {
		// Stays empty when principal is false, so a role sid is evaluated without any extra roles.
		Collection<String> roles = new ArrayList<>();
		if (principal) {
			try {
				UserAccount userAccount = accountConfigurationManager.getAccount(sid);
				if (userAccount != null) {
					roles.addAll(userAccount.getRoles());
				}
			} catch (AccountConfigurationException e) {
				// A failed account lookup is fatal except for the system user, who is given the
				// admin role instead so its permissions can still be resolved.
				if(!SecurityHelper.isSystemUser(sid)) {
					throw new ProductSecurityException(e);
				} 
				roles.add(RoleConstants.ADMIN_ROLE);
			}
			
		}
		// Built for the named sid rather than the caller, so the permissions of any user or role
		// can be queried.
		Authentication authentication = AclSecurityUtil.createAuthentication(sid, principal,roles);
		return aclSecurityHelper.getPermissions(authentication, entityType,entityId);
	}
	

	public int getPermissions(String entityType, String entityId) throws ProductSecurityException {
		// Evaluates the caller's own authentication rather than a named sid.
		return aclSecurityHelper.getPermissions(SecurityHelper.getAuthentication(),entityType,entityId);
	}
	
	public void setPermissions(Securable securable) throws ProductSecurityException {

		// A null securable is ignored and nothing is looked up.
		if(securable!=null) {
			int permissionMask = aclSecurityHelper.getPermissions(securable.getType(), securable.getIdentifier().toString());
			// parseMask turns the caller's combined mask into Permission objects; the Set
			// collapses any that map to the same name.
			Permission[] allPermissions = SpectrumPermission.parseMask(permissionMask);
			Set<String> securablePermissions = new HashSet<>();

			for (Permission p : allPermissions) {
				securablePermissions.add(permissionStrings.get(p.getMask()));
			}

			securable.setPermissions(securablePermissions);
		}
	}
	
	@SystemMethod
	public void setPermissions(final String sid, boolean principal,final Collection<Ace> permissions) {
		// Passes the whole collection to setOverrides, so callers hand over the sid's complete
		// override list, as the five-argument overload does.
		aclConfigurationManager.setOverrides(sid, principal,permissions);
	}
	
	@SystemMethod
	@ManagedOperation(description = "Set permission overrides for sid/entity")
	@ManagedOperationParameters({
		@ManagedOperationParameter(name="sid",description="User or role name"),
		@ManagedOperationParameter(name="principal",description="True for user, false for role"),
		@ManagedOperationParameter(name="entityType",description="Secured Entity type name"),
		@ManagedOperationParameter(name="entityId",description="Secured Entity ID"),
		@ManagedOperationParameter(name="permissionMask",description="Permission bitmask")
	})
	public void setPermissions(final String sid, boolean principal,final String entityType, final String entityId,int permissionMask) {
		// Negative masks grant nothing and deny nothing: 6 gives grant 6, deny 0; 0 gives grant 0,
		// deny 63; -1 gives grant 0, deny 0.
		int grantMask = permissionMask>0?permissionMask:0;
		// a zero mask denies every permission bit
		int denyMask = permissionMask==0?63:0;
		
		// Copied into a new list so an Ace can be appended without changing the collection
		// getOverrides returned; matching Ace objects are still edited in place.
		List<Ace> overrides = new ArrayList<>(aclConfigurationManager.getOverrides(sid,principal));
		boolean foundMatch = false;
		for(Ace ace : overrides) {
			// Only the first Ace with the same type name and id is updated, then the loop stops.
			if(ace.getTypeName().equals(entityType) && ace.getId().equals(entityId)) {
				foundMatch = true;
				ace.setGrantMask(grantMask);
				ace.setDenyMask(denyMask);
				break;
			}
		}
		if(!foundMatch) {
			overrides.add(new Ace(entityType,entityId,grantMask,denyMask));
		}
		
		// Writes back the full list, including the overrides for other entities.
		setPermissions(sid,principal, overrides);
	}
	
	public Collection<Ace> getPermissionOverrides(final String sid,boolean principal) throws ProductSecurityException {

		// Returns every override held for the sid, across all entity types.
		return aclConfigurationManager.getOverrides(sid,principal);

	}
	
	public Collection<Ace> getPermissionOverrides(final String sid,boolean principal, final String type) throws ProductSecurityException {

		// Same as the two-argument form, narrowed to the given entity type.
		return aclConfigurationManager.getOverrides(sid,principal,type);
	}

}
