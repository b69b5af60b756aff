package com.pb.spectrum.platform.server.config.core.acl.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.security.Ace;
import com.pb.spectrum.api.security.IdRetrievalStrategy;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityHelper;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityUtil;
import com.pb.spectrum.platform.server.common.security.acl.domain.SpectrumPermission;
import com.pb.spectrum.platform.server.common.security.acl.impl.SpectrumPrivilegedRoles;
import com.pb.spectrum.platform.server.common.security.acl.memory.SidMetadata;
import com.pb.spectrum.platform.server.common.security.acl.memory.SidMetadataService;
import com.pb.spectrum.platform.server.common.security.acl.memory.TypeMetadataService;
import com.pb.spectrum.platform.server.common.security.acl.model.AceOverride;
import com.pb.spectrum.platform.server.common.security.acl.model.SidDescriptor;
import com.pb.spectrum.platform.server.common.security.acl.model.SidIdentity;
import com.pb.spectrum.platform.server.common.security.acl.model.SpectrumMutableAclService;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.acl.ControlledEntity;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedMethod;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.model.Acl;
import org.springframework.security.acls.model.AlreadyExistsException;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.acls.model.Sid;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class implements {@code AclConfigurationManager} and provides for the maintenance and
 * processing of Spectrum ACL information.
 */
@PersistentManager(persistName = "accessManager")
@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=AclConfigurationManager", description = "Access Control Configuration Manager")
public class AclConfigurationManagerImpl implements AclConfigurationManager {

	/** a logger */
	private static final Log log = LogFactory.getLog(AclConfigurationManager.class);

	/** A SpEL expression to determine the Object Type applied to accounts and roles. */
	private static final String OBJECT_TYPE = "#principal ? 'Account' : 'Role'";

	/**
	 * The <code>MutableAclService</code> implementation used by this
	 * implementation to persist and retrieve ACL information.
	 */
	private SpectrumMutableAclService aclService;

	/**
	 * The <code>TypeMetadataService</code> used by this implementation to
	 * manage registered/known Spectrum types and permissions.
	 */
	private TypeMetadataService typeService;

	/**
	 * The <code>SidMetadataService</code> used by this implementation to
	 * manage Spectrum Sids.
	 */
	private SidMetadataService sidService;

	/**
	 * The privileged-roles holder used by this implementation to determine
	 * which roles have administrative privileges.
	 */
	private SpectrumPrivilegedRoles privilegedRoles;

	/** The AclSecurityHelper used by this implementation to assist in performing security checks. */
	private AclSecurityHelper securityHelper;

	/**
	 * Used to track if authorization is enabled or disabled.
	 */
	private boolean authorizationEnabled = true;

	/**
	 * Sets the MutableAclService implementation used by this implementation to
	 * persist and retrieve ACL information.
	 *
	 * @param service
	 *            the MutableAclService implementation used by this implementation
	 */
	public void setAclService(SpectrumMutableAclService service) {
		aclService = service;
	}

	/**
	 * Sets the TypeService used by this implementation to manage Spectrum Entity Types.
	 *
	 * @param service
	 *            the TypeService to be used by this implementation
	 */
	public void setTypeService(TypeMetadataService service) {
		typeService = service;
	}

	/**
	 * Sets the SpectrumPrivilegedRoles holder used by this implementation
	 * to determine which roles have administrative privileges.
	 *
	 * @param roles
	 *            the privileged-role holder to be used by this implementation
	 */
	public void setPrivilegedRoles(SpectrumPrivilegedRoles roles) {
		privilegedRoles = roles;
	}

	/**
	 * Sets the SidService used by this implementation to manage Spectrum Sids.
	 *
	 * @param service
	 *            the SidService to be used by this implementation
	 */
	public void setSidService(SidMetadataService service) {
		sidService = service;
	}

	/**
	 * Sets the <code>AclSecurityHelper</code> used by this implementation to assist with security checks.
	 *
	 * @param helper
	 *            the <code>AclSecurityHelper</code> to be used by this implementation
	 */
	public void setAclSecurityHelper(AclSecurityHelper helper) {
		securityHelper = helper;
	}

	/**
	 * Called on startup. Passes the authorization flag to the security helper and
	 * registers the built-in security types.
	 */
	@SystemMethod
	public void start() {
		// The setter forwards the flag only when it changes, so the helper is given the current
		// value here. The three built-in types are registered on every start.
		securityHelper.setAuthorizationEnabled(getAuthorizationEnabled());
		
		/* Add top level type for security config */
		registerType(SECURITY_CONFIG_ACL_TYPE, 3, true);

		/* Add top level type for override assignment */
		registerType(ACL_OVERRIDES_ACL_TYPE, 11, true);
		
		/* Add top level type for controlling access to create new roles */
		registerType(ROLE_ACL_TYPE, 15, true);
	}

	/**
	 * {@inheritDoc}
	 */
	@ManagedAttribute(description = "Set value of Authorization Enabled flag")
	@PersistentAttribute
	@DistributedMethod
	@Override
	@Transactional
	@PreAuthorize("hasDefaultPermission('" + SECURITY_CONFIG_ACL_TYPE + "', 'WRITE')")
	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "#enable ? 'Enabled' : 'Disabled'", objectType = "AccessControl", tags = {
			"Configuration", "Security" })
	public void setAuthorizationEnabled(boolean enable) {
		// Only an actual change is applied and logged; setting the current value does nothing.
		if (authorizationEnabled != enable) {
			authorizationEnabled = enable;
			// The helper may not be injected yet when this runs; start() passes the flag on later.
			if (securityHelper != null) {
				securityHelper.setAuthorizationEnabled(enable);
			}
			if (log.isDebugEnabled()) {
				log.debug("Authorization:  " + (authorizationEnabled ? "Enabled" : "Disabled"));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@ManagedAttribute(description = "Determine if Authorization is Enabled")
	@PersistentAttribute
	@Override
	@PreAuthorize("hasDefaultPermission('" + SECURITY_CONFIG_ACL_TYPE + "', 'READ')")
	public boolean getAuthorizationEnabled() {
		return authorizationEnabled;
	}

	/**
	 * Returns true if authorization is enabled. This form is unsecured so it can be
	 * called without requiring config read privileges.
	 *
	 * @return true for authorization enabled
	 */
	@SystemMethod
	private boolean unsecuredIsAuthorizationEnabled() {
		// Lets hasDefaultOrOverridePermission read the flag as a @SystemMethod, without the READ
		// check on the public getter.
		return getAuthorizationEnabled();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public void createAce(String type, String id) {
		// All createAce overloads go through performCreate; this one and the owner overload create
		// a top-level entry with no parent.
		performCreate(type, id, null, false, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public void createAce(String type, String id, String owner) {
		performCreate(type, id, null, false, owner);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public void createAce(String type, String id, String parentId, boolean canHaveChildren) {
		// parentId must name an existing ACE of the same type; a null parentId creates a top-level
		// entry.
		performCreate(type, id, parentId, canHaveChildren, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public void updateParent(String type, String id, String newParentId) {
		// A null newParentId gives a null parent identity.
		ObjectIdentity entityIdentity = createObjectIdentity(type, id);
		ObjectIdentity parentIdentity = createObjectIdentity(type, newParentId);
		aclService.updateParent(entityIdentity, parentIdentity);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public void renameAce(String type, String id, String newId) {
		ObjectIdentity entityIdentity = createObjectIdentity(type, id);
		aclService.renameAce(entityIdentity, newId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copyAce(String type, String id, String newId, String newParentId) {
		ObjectIdentity entityIdentity = createObjectIdentity(type, id);
		ObjectIdentity parentIdentity = createObjectIdentity(type, newParentId);
		// The parent identity is null when newParentId is null.
		aclService.copyAce(entityIdentity, newId, parentIdentity);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public void deleteAce(String type, String id) {
		// The true flag also deletes the ACLs of child entities.
		aclService.deleteAcl(createObjectIdentity(type, id), true);
	}

	/**
	 * Sets the default permissions of the specified sid.
	 */
	@Transactional
	@PreAuthorize("(#principal AND hasPermission(#name, 'Platform.User', 'WRITE') OR !#principal AND hasPermission(#name, 'Platform.Role', 'WRITE'))")
	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "#name", objectType = OBJECT_TYPE, tags = { "Configuration", "Security" })
	public void setSidDefaults(String name, boolean principal, Map<String, Integer> permissionMap) {
		// Passes the whole map to the sid service in one call; the overload below sets a single
		// type.
		sidService.setSidDefaults(new SidIdentity(name, principal), permissionMap);
	}

	/**
	 * Sets the default permissions of the specified sid for a single type.
	 */
	@Transactional
	@PreAuthorize("(#principal AND hasPermission(#name, 'Platform.User', 'WRITE') OR !#principal AND hasPermission(#name, 'Platform.Role', 'WRITE'))")
	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "#name", objectType = OBJECT_TYPE, tags = { "Configuration", "Security" })
	public void setSidDefaults(String name, boolean principal, String type, int permissionBitmask) {
		sidService.setSidDefaults(new SidIdentity(name, principal), type, permissionBitmask);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@PreAuthorize("(#principal AND hasPermission(#name, 'Platform.User', 'READ') OR !#principal AND hasPermission(#name, 'Platform.Role', 'READ'))")
	public Map<String, Integer> getSidDefaults(String name, boolean principal) {
		Map<String, Integer> sidDefaults = null;
		// A privileged sid's stored defaults are ignored; it gets the ADMINISTRATION mask on every
		// registered type.
		if (privilegedRoles.isPrivileged(name, principal)) { // special case
			sidDefaults = buildPrivilegedRoleDefaults();
		} else { // normal processing

			sidDefaults = new HashMap<String, Integer>();
			Map<String, Collection<Permission>> permissionMap = sidService.getSidDefaults(new SidIdentity(name, principal));
			for (String typeName : permissionMap.keySet()) {
				// Each type's permission collection is folded into a single bitmask.
				int bitmask = SpectrumPermission.createMask(permissionMap.get(typeName));
				sidDefaults.put(typeName, bitmask);
			}
		}
		return sidDefaults;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	@PreAuthorize("(#principal AND hasPermission(#name, 'Platform.User', 'CREATE') OR !#principal AND hasPermission(#name, 'Platform.Role', 'CREATE'))")
	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true, objectId = "#name", objectType = OBJECT_TYPE, tags = { "Configuration", "Security" })
	public void createSid(String name, boolean principal, boolean readOnly, Map<String, Integer> permissionMap) {
		sidService.createSid(name, principal, readOnly, permissionMap);

		// Roles also get an ACE of ROLE_ACL_TYPE keyed by their name, which the 'Platform.Role'
		// hasPermission checks evaluate; accounts get none. If that ACE already exists,
		// performCreate ignores the attempt.
		if (!principal) { // create RoleMetadata
			createAce(ROLE_ACL_TYPE, name);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@PreAuthorize("(#principal AND hasPermission(#name, 'Platform.User', 'READ') OR !#principal AND hasPermission(#name, 'Platform.Role', 'READ'))")
	public SidDescriptor getSid(String name, boolean principal) {
		// Returns null when no metadata exists; otherwise the descriptor is built from the stored
		// identity.
		SidMetadata metadata = sidService.getSidMetadata(new SidIdentity(name, principal), false);
		return (metadata != null) ? new SidDescriptor(new SidIdentity(metadata.getId().getSidName(), metadata.getId().isPrincipal()),
			metadata.isReadOnly()) : null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@PostFilter("(#principal AND hasPermission(filterObject.id.sidName, 'Platform.User', 'READ') OR !#principal AND hasPermission(filterObject.id.sidName, 'Platform.Role', 'READ'))")
	public Collection<SidDescriptor> listSids(boolean principal) {
		// @PostFilter drops sids the caller cannot READ. Accounts are checked against
		// 'Platform.User' and roles against 'Platform.Role'.
		return sidService.listAllSids(principal);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	@PreAuthorize("(#principal AND hasPermission(#name, 'Platform.User', 'DELETE') OR !#principal AND hasPermission(#name, 'Platform.Role', 'DELETE'))")
	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Delete", exceptionConvertsToError = true, objectId = "#name", objectType = OBJECT_TYPE, tags = { "Configuration", "Security" })
	public void deleteSid(String name, boolean principal) {

		// the sid metadata is removed before its ACL entries
		sidService.deleteSid(new SidIdentity(name, principal));

		aclService.deleteSid(name, principal);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Integer> getTypes() {
		// There is no @PreAuthorize here, so any caller sees every type and its available
		// permissions.
		return typeService.getTypePermissions();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public void registerType(String type, int availableBitmaskPermissions, boolean readOnly) {
		typeService.registerType(type, availableBitmaskPermissions, readOnly);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public void unregisterType(String type) {
		// The type's own top-level ACE uses the type name as its id, so that ACE is deleted first.
		// The type is then removed from sid defaults and finally unregistered.
		deleteAce(type, type);
		sidService.removeType(type);
		typeService.unregisterType(type);
	}

	@Override
	public boolean hasPermission(String targetId, String targetType, int permissionMask) {
		boolean hasPermission = false;
		Permission[] requestedPermissions = SpectrumPermission.parseMask(permissionMask);
		// A '*' in the type is turned into '%' and handed to the type service as a pattern. The
		// first matching type that grants any requested bit ends the loop; if no type matches, the
		// result stays false.
		if (targetType.contains("*")) {
			String filterType = targetType.replace("*", "%");
			Map<String, Integer> permissions = typeService.getTypePermissions(filterType);
			for (String t : permissions.keySet()) {
				hasPermission = hasPermission(targetId, t, requestedPermissions);
				if (hasPermission) {
					break;
				}
			}
		} else {
			hasPermission = hasPermission(targetId, targetType, requestedPermissions);
		}
		return hasPermission;
	}

	/**
	 * Permissions are OR-ed: one granted permission out of the parsed mask is enough.
	 */
	private boolean hasPermission(String targetId, String targetType, Permission[] requestedPermissions) {
		for (Permission currentPermission : requestedPermissions) {
			if (securityHelper.hasPermission(targetId, targetType, currentPermission)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasDefaultOrOverridePermission(String targetType, int permissionMask) {
		boolean hasPermission = false;
		// With authorization disabled, every type and mask passes before any sid is examined.
		if (!unsecuredIsAuthorizationEnabled()) {
			return true;
		}
		// Same wildcard handling as hasPermission, but each matching type is tested against
		// defaults and overrides.
		if (targetType.contains("*")) {
			String filterType = targetType.replace("*", "%");
			Map<String, Integer> permissions = typeService.getTypePermissions(filterType);
			for (String t : permissions.keySet()) {
				hasPermission = hasExactDefaultOrOverridePermission(t, permissionMask);
				if (hasPermission) {
					break;
				}
			}
		} else {
			hasPermission = hasExactDefaultOrOverridePermission(targetType, permissionMask);
		}
		return hasPermission;
	}

	private boolean hasExactDefaultOrOverridePermission(String targetType, int permissionMask) {
		boolean hasPermission = false;
		/* Check each sid of the current user: privileged, default permission or override. */
		Collection<Sid> sids = securityHelper.getCurrentUserSids();
		// Each of the current user's sids is tried in turn. A privileged sid passes without its
		// defaults or overrides being examined, and the first sid that passes ends the loop.
		for (Sid sid : sids) {
			String sidName = AclSecurityUtil.getSidName(sid);
			boolean isPrincipal = AclSecurityUtil.isPrincipal(sid);
			if (privilegedRoles.isPrivileged(sidName, isPrincipal) || hasDefaultPermission(sidName, isPrincipal, targetType, permissionMask)
				|| hasOverridePermission(sidName, isPrincipal, targetType, permissionMask)) {
				hasPermission = true;
				break;
			}
		}
		return hasPermission;
	}

	/**
	 * Delegates the filtering of the collection to the security helper.
	 */
	@Override
	public void filterCollection(Collection<?> items, String targetType, ProductSecurityPermission permission, IdRetrievalStrategy idRetriever) {

		securityHelper.filterCollection(items, targetType, permission, idRetriever);

	}

	/**
	 * {@inheritDoc}
	 */
	/* For overrides, READ on overrides is enough to view them, but only
	 * if the caller also has READ permission to the Sid being queried. */
	@PreAuthorize("hasDefaultPermission('" + ACL_OVERRIDES_ACL_TYPE + "', 'READ') AND(#principal AND hasPermission(#sid, 'Platform.User', 'READ') OR !#principal AND hasPermission(#sid, 'Platform.Role', 'READ'))")
	@Override
	public Collection<Ace> getOverrides(String sid, boolean principal) {
		// Overrides are keyed by id, then ":", then type name. When several stored overrides share
		// a key, only the first one's masks are kept, so unlike setOverrides nothing is OR-ed
		// together here.
		Map<String,Ace> overrides = new HashMap<String,Ace>();
		
		Collection<AceOverride> storedOverrides = aclService.getOverrides(sid, principal);
		
		// Caches getEntities results by type, so a sid with many overrides of one type causes one
		// lookup per type rather than one per override.
		Map<String, Collection<ControlledEntity>> tempControlledEntities = new HashMap<String, Collection<ControlledEntity>>();
		for (AceOverride override : storedOverrides) {
			Ace ace = overrides.get(override.getId()+":"+override.getTypeName());
			if (ace == null) {
				/* build ace */
				ace = new Ace();
				ace.setId(override.getId());
				ace.setTypeName(override.getTypeName());
				overrides.put(override.getId()+":"+override.getTypeName(), ace);
				ace.setGrantMask(override.getGrantPermission());
				ace.setDenyMask(override.getDenyPermission());
				/* check if child entities are allowed for object */
				ace.setChildEntitiesAllowed(false);
				Collection<ControlledEntity> entities;
				if (tempControlledEntities.containsKey(override.getTypeName())) {
					entities = tempControlledEntities.get(override.getTypeName());
				} else {
					entities = getEntities(override.getTypeName());
					tempControlledEntities.put(override.getTypeName(), entities);
				}
				for (ControlledEntity entity : entities) {
					if ( entity.getId().equals( override.getId())) {
				        ace.setChildEntitiesAllowed(entity.isChildEntitiesAllowed());
				        break;
					}
				}
			}
		}
		// The order of the returned aces follows the HashMap, not the stored order.
		return overrides.values();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<Ace> getOverrides(String sid, boolean principal, String entityType) {
		// Filters on the exact, case-sensitive type name. This overload carries no @PreAuthorize
		// of its own.
		return getOverrides(sid, principal).parallelStream().filter(override -> entityType.equals(override.getTypeName())).collect(Collectors.toList());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@PreAuthorize("hasDefaultPermission('" + ACL_OVERRIDES_ACL_TYPE + "', 'WRITE') AND(#principal AND hasPermission(#sidName, 'Platform.User', 'WRITE') OR !#principal AND hasPermission(#sidName, 'Platform.Role', 'WRITE'))")
	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "OverrideUpdate", exceptionConvertsToError = true, objectId = "#sidName", objectType = OBJECT_TYPE, tags = { "Configuration", "Security" })
	public void setOverrides(String sidName, boolean principal, Collection<Ace> aces) {
		// Aces for the same entity are merged by OR-ing both masks: grant 1 and grant 2 on one
		// entity are stored as grant 3. deleteOverrides passes an empty list, so the collection
		// given here replaces the sid's stored overrides rather than adding to them.
		Map<ObjectIdentity, AceOverride> entityOverrides = new HashMap<ObjectIdentity, AceOverride>();

		for (Ace ace : aces) {
			// ObjectIdentityImpl compares type and identifier, so two aces with the same type and
			// id land in one entry.
			ObjectIdentity id = createObjectIdentity(ace.getTypeName(), ace.getId());
			AceOverride override = entityOverrides.get(id);
			if (override == null) {
				override = new AceOverride();
				override.setId(ace.getId());
				override.setTypeName(ace.getTypeName());
				entityOverrides.put(id, override);
			}
			override.setGrantPermission(override.getGrantPermission() | ace.getGrantMask());
			override.setDenyPermission(override.getDenyPermission() | ace.getDenyMask());
		}
		aclService.setOverrides(sidName, principal, entityOverrides.values());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@PreAuthorize("hasDefaultPermission('" + ACL_OVERRIDES_ACL_TYPE + "', 'DELETE') AND(#principal AND hasPermission(#sidName, 'Platform.User', 'WRITE') OR !#principal AND hasPermission(#sidName, 'Platform.Role', 'WRITE'))")
	@Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "OverrideDelete", exceptionConvertsToError = true, objectId = "#sidName", objectType = OBJECT_TYPE, tags = { "Configuration", "Security" })
	public void deleteOverrides(String sidName, boolean principal) {
		// An empty list replaces all stored overrides.
		aclService.setOverrides(sidName, principal, new ArrayList<>());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@PostFilter("hasPermission(filterObject.id, #forType, 'READ') or hasPermission(filterObject.id, #forType, 'WRITE') or hasPermission(filterObject.id, #forType, 'DELETE') or hasPermission(filterObject.id, #forType, 'EXECUTE')")
	public Collection<ControlledEntity> getEntities(String forType) {

		// Maps each entity id to whether it may have children. @PostFilter then keeps only
		// entities the caller holds READ, WRITE, DELETE or EXECUTE on.
		Map<String, Boolean> entities = aclService.getEntities(forType);
		Collection<ControlledEntity> controlledEntities = new ArrayList<ControlledEntity>();

		for (String id : entities.keySet()) {
			ControlledEntity controlledEntity = new ControlledEntity(forType, id, entities.get(id));
			controlledEntities.add(controlledEntity);
		}
		return controlledEntities;
	}

	/**
	 * Used by createAce methods.
	 *
	 * @param type
	 *            The type of object contained in the ACE
	 * @param id
	 *            The id assigned to the object
	 * @param parentId
	 *            The optional parent object id
	 * @param childEntitiesAllowed
	 *            true if child objects can be attached to this object
	 * @param ownerId
	 *            The owner id assigned to this object
	 */
	private void performCreate(String type, String id, String parentId, boolean childEntitiesAllowed, String ownerId) {
		// Creating an ACE that already exists only logs at debug level, so repeated calls do not
		// fail. A parentId that names no ACL raises IllegalArgumentException, which is not caught
		// here.
		try {
			Acl parentAcl = null;
			if (parentId != null) {
				parentAcl = aclService.readAclById(createObjectIdentity(type, parentId));
				if (parentAcl == null) {
					throw new IllegalArgumentException("No parent found with id=" + parentId);
				}
			}
			// Passes the parent identity as read back, or null for a top-level entry.
			aclService.createAcl(createObjectIdentity(type, id), parentAcl != null ? parentAcl.getObjectIdentity() : null, childEntitiesAllowed,
				ownerId);
		} catch (AlreadyExistsException ignore) {
			if (log.isDebugEnabled()) {
				log.debug("Attempt to add existing type=" + type + ", id=" + id);
			}
		}
	}

	/**
	 * Tests if the specified SID has some explicit sid/object ACE granting the
	 * specified permission for the specified object type.
	 *
	 * @param sidName
	 *            The evaluated SID.
	 * @param isPrincipal
	 *            True if the sidName represents a principal name
	 * @param objectType
	 *            The evaluated object type.
	 * @param permissionBitMask
	 *            The requested permission(s).
	 */
	private boolean hasOverridePermission(String sidName, boolean isPrincipal, String objectType, int permissionBitMask) {
		boolean hasPermission = false;

		for (AceOverride override : aclService.getOverrides(sidName, isPrincipal)) {
			// Type names are compared ignoring case. Any bit shared by the grant mask and the
			// requested mask is enough, and the deny mask is not consulted. For example, grant 5
			// with a request of 4 gives 4, so the check passes.
			if (override.getTypeName().equalsIgnoreCase(objectType) && (override.getGrantPermission() & permissionBitMask) > 0) {
				hasPermission = true;
				break;
			}
		}

		return hasPermission;
	}

	/**
	 * Tests if the specified SID has some default permission granting the
	 * specified permission for the specified object type.
	 *
	 * @param sidName
	 *            The evaluated SID.
	 * @param isPrincipal
	 *            True if the sidName represents a principal name
	 * @param objectType
	 *            The evaluated object type.
	 * @param permissionBitMask
	 *            The requested permission(s).
	 */
	@SystemMethod
	private boolean hasDefaultPermission(String sidName, boolean isPrincipal, String objectType, int permissionBitMask) {
		boolean hasPermission = false;
		Map<String, Integer> sidDefaults = getSidDefaults(sidName, isPrincipal);
		for (Permission permission : SpectrumPermission.parseMask(permissionBitMask)) {
			// This type lookup is case-sensitive, unlike the override check. Each requested bit is
			// tried on its own, and one match is enough.
			if (sidDefaults.containsKey(objectType) && (sidDefaults.get(objectType) & permission.getMask()) > 0) {
				hasPermission = true;
				break;
			}
		}
		return hasPermission;
	}

	/**
	 * A helper method for getSidDefaults to construct the privileged role
	 * defaults.
	 */
	private Map<String, Integer> buildPrivilegedRoleDefaults() {
		Map<String, Integer> privilegedRoleDefaults = new HashMap<String, Integer>();
		// Built from the types registered at the time of the call, so a newly registered type is
		// covered on the next call.
		for (String typeName : this.getTypes().keySet()) {
			privilegedRoleDefaults.put(typeName, SpectrumPermission.ADMINISTRATION.getMask());
		}
		return privilegedRoleDefaults;
	}

	/**
	 * Builds a {@link ObjectIdentity} using the {@code type} and {@code id}, or returns null if {@code id} is null.
	 *
	 * @param type
	 *            the class of the objectIdentity
	 * @param id
	 *            the identifier of the objectIdentity
	 */
	private ObjectIdentity createObjectIdentity(String type, Serializable id) {
		// A null id yields a null identity, which lets optional parent ids pass through
		// updateParent and copyAce.
		if (id == null) {
			return null;
		}
		return new ObjectIdentityImpl(type, id);
	}

}
