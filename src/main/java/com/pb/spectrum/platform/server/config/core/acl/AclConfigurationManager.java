package com.pb.spectrum.platform.server.config.core.acl;

import com.pb.spectrum.api.security.Ace;
import com.pb.spectrum.api.security.IdRetrievalStrategy;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.platform.server.common.security.acl.model.SidDescriptor;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;

import java.util.Collection;
import java.util.Map;

/**
 * This interface defines methods used to maintain configuration of entities subject to ACL security.
 */
public interface AclConfigurationManager extends AclConfigurationProvider {
	public static final String SECURITY_CONFIG_ACL_TYPE = "Platform.System Security Configuration";
	/**
	 * Type whose default permissions control viewing, setting and deleting ACE overrides, checked
	 * on top of the caller's rights to the sid itself. It is also placed inside quoted SpEL
	 * expressions, so the same no-quote rule applies.
	 */
	public static final String ACL_OVERRIDES_ACL_TYPE = "Platform.System Secured Entity Overrides";
	public static final String ROLE_ACL_TYPE = "Platform.Role";

	/**
	 * This method sets the authorization enabled flag
	 *
	 * @param enable
	 *            boolean value to enable/disable authorization
	 */
	public void setAuthorizationEnabled(boolean enable);

	/**
	 * This method gets the authorization enabled flag
	 *
	 * @return authorization enable flag
	 */
	public boolean getAuthorizationEnabled();

	/**
	 * This method gets the registered types
	 *
	 * @return registered types map
	 */
	public Map<String, Integer> getTypes();

	/**
	 * This method gets the default permissions of a SID
	 *
	 * @param name
	 *            sid name
	 * @param principal
	 *            if principal
	 * @return a map of object type names and its permissions
	 */
	public Map<String, Integer> getSidDefaults(String name, boolean principal);

	/**
	 * This method deletes the sid
	 *
	 * @param name
	 *            sid name to be deleted
	 * @param principal
	 *            is it an account principal
	 */
	public void deleteSid(String name, boolean principal);

	/**
	 * Returns a set containing all current AceOverrides for the specified Sid.
	 *
	 * @param sid
	 *            The name of the Sid for which Ace Overrides are being requested
	 * @param principal
	 *            Indicates whether the specified sid is a Principal (true) or an Authority (false).
	 */
	public Collection<Ace> getOverrides(String sid, boolean principal);

	/**
	 * Returns a set containing all current AceOverrides for the specified Sid and type.
	 *
	 * @param sid
	 *            The name of the Sid for which Ace Overrides are being requested
	 * @param principal
	 *            Indicates whether the specified sid is a Principal (true) or an Authority (false).
	 * @param entityType
	 *            The type of entities for which to return ACEs.
	 * @return A collection of the ACEs for the specified type.
	 */
	public Collection<Ace> getOverrides(String sid, boolean principal, String entityType);

	/**
	 * Sets the overrides for the specified Sid using the specified collection.
	 *
	 * @param sid
	 *            The name of the Sid for which Ace Overrides shall be set
	 * @param principal
	 *            Indicates whether the specified sid is a Principal (true) or an Authority (false).
	 * @param overrides
	 *            The ACE overrides to apply
	 */
	public void setOverrides(String sid, boolean principal, Collection<Ace> overrides);

	/**
	 * Deletes all ACE Overrides for the specified Sid.
	 *
	 * @param sid
	 *            The Sid for which to delete overrides.
	 * @param principal
	 *            Indicates whether the specified sid is a Principal (true) or an Authority (false).
	 */
	public void deleteOverrides(String sid, boolean principal);

	/**
	 * Returns entities of a particular type which the current SID can access.
	 *
	 * @param forType
	 *            The object type for which to get entities.
	 */
	public Collection<ControlledEntity> getEntities(String forType);

	/**
	 * Tests if the current user has a default or override permission for the specified type.
	 *
	 * @param type
	 *            The object type; may contain '*' wildcards.
	 * @param permission
	 *            The requested permission bitmask.
	 * @return true if the permission is granted
	 */
	public boolean hasDefaultOrOverridePermission(String type, int permission);

	/**
	 * Removes from the collection the items the current user has no permission for.
	 *
	 * @param items
	 *            The items to filter.
	 * @param type
	 *            The object type of the items.
	 * @param permission
	 *            The required permission.
	 * @param idRetriever
	 *            Used to get the id of each item.
	 */
	public void filterCollection(Collection<?> items, String type, ProductSecurityPermission permission, IdRetrievalStrategy idRetriever);

	/**
	 * Creates a sid with the specified default permissions.
	 *
	 * @param name
	 *            sid name
	 * @param principal
	 *            is it an account principal
	 * @param readOnly
	 *            whether the sid is read only
	 * @param permissionMap
	 *            a map of object type names and its permissions
	 */
	public void createSid(String name, boolean principal, boolean readOnly, Map<String, Integer> permissionMap);

	/**
	 * Returns the descriptor of the specified sid, or null if it doesn't exist.
	 *
	 * @param name
	 *            sid name
	 * @param principal
	 *            is it an account principal
	 */
	public SidDescriptor getSid(String name, boolean principal);

	/**
	 * Lists all sids of the specified kind.
	 *
	 * @param principal
	 *            true for account principals, false for roles
	 */
	public Collection<SidDescriptor> listSids(boolean principal);

}
