/*
 * Declares string-keyed access control operations: creating, moving, renaming, copying and
 * deleting entries named by type and id, registering types with their available permission bits,
 * and checking a permission mask on a target.
 */
package com.pb.spectrum.platform.server.config.api.acl;

/**
 * Access control of entities: their types, their entries and the permission decision.
 */
public interface AclConfigurationProvider {
    void createAce(String type, String id);

    void createAce(String type, String id, String owner);

    void createAce(String type, String id, String parentId, boolean canHaveChildren);

    void updateParent(String type, String id, String newParentId);

    void renameAce(String type, String id, String newId);

    void copyAce(String type, String id, String newId, String newParentId);

    void deleteAce(String type, String id);

    void registerType(String type, int availableBitmaskPermissions, boolean readOnly);

    void unregisterType(String type);

    boolean hasPermission(String targetId, String targetType, int permissionMask);
}
