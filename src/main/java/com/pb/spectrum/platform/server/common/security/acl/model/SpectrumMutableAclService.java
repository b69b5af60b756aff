package com.pb.spectrum.platform.server.common.security.acl.model;

import java.util.Collection;
import java.util.Map;

import org.springframework.security.acls.model.AlreadyExistsException;
import org.springframework.security.acls.model.MutableAclService;
import org.springframework.security.acls.model.ObjectIdentity;

/**
 * The platform's ACL store: secured entities (with their parent and whether they may have
 * children) and the per-sid permission overrides on them. readAclById returns null for an
 * unknown entity.
 */
public interface SpectrumMutableAclService extends MutableAclService {

    /**
     * @param parent
     *            the parent entity, or null for a top-level one
     * @param owner
     *            the owning user, or null
     */
    void createAcl(ObjectIdentity objectIdentity, ObjectIdentity parent, boolean childEntitiesAllowed, String owner) throws AlreadyExistsException;

    /**
     * @param parent
     *            the new parent, or null to make the entity top-level
     */
    void updateParent(ObjectIdentity objectIdentity, ObjectIdentity parent);

    void renameAce(ObjectIdentity objectIdentity, String newId);

    /**
     * Copies the entity and the overrides on it under a new id (its children are not copied).
     */
    void copyAce(ObjectIdentity objectIdentity, String newId, ObjectIdentity newParent);

    Collection<AceOverride> getOverrides(String sid, boolean principal);

    /**
     * Replaces all overrides of the sid.
     */
    void setOverrides(String sid, boolean principal, Collection<AceOverride> overrides);

    /**
     * @return the ids of the entities of the type, each with whether it may have children
     */
    Map<String, Boolean> getEntities(String type);

    /**
     * Removes the overrides of the sid.
     */
    void deleteSid(String sid, boolean principal);
}
