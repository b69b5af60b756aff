/*
 * Holds secured entities in memory as a map from object identity to parent, child flag and owner,
 * plus per-sid override lists, and builds Spring Acl objects from them on demand. Every Acl
 * returned is freshly built by toAcl with no entries and its parent chain rebuilt, so changes must
 * go through this service's methods rather than the Acl. Overrides refer to an entity only by type
 * name and id string, which is why delete, rename and copy each walk the lists of all sids. State
 * is read and changed only inside synchronized methods, and nested calls such as copyAce into
 * createAcl reenter the same lock.
 */
package com.pb.spectrum.platform.server.common.security.acl.memory;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.platform.server.common.security.acl.model.AceOverride;
import com.pb.spectrum.platform.server.common.security.acl.model.SidIdentity;
import com.pb.spectrum.platform.server.common.security.acl.model.SpectrumMutableAclService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.acls.domain.AclAuthorizationStrategy;
import org.springframework.security.acls.domain.AclImpl;
import org.springframework.security.acls.domain.ConsoleAuditLogger;
import org.springframework.security.acls.domain.DefaultPermissionGrantingStrategy;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.model.Acl;
import org.springframework.security.acls.model.AlreadyExistsException;
import org.springframework.security.acls.model.ChildrenExistException;
import org.springframework.security.acls.model.MutableAcl;
import org.springframework.security.acls.model.NotFoundException;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.PermissionGrantingStrategy;
import org.springframework.security.acls.model.Sid;

/**
 * The in-memory ACL store. Permissions are not kept as ACL entries but as sid defaults and the
 * per-sid overrides held here, so the Acl objects handed out carry only the identity, the parent
 * and the owner.
 */
public class MemoryAclService implements SpectrumMutableAclService {

    /** Changes to the returned Acl objects are made through this service, not through the Acl. */
    private static final AclAuthorizationStrategy NO_CHECK = (acl, changeType) -> {
    };

    private static final PermissionGrantingStrategy GRANTING = new DefaultPermissionGrantingStrategy(new ConsoleAuditLogger());

    /**
     * Insertion order is kept, so findChildren and getEntities list entities in creation order,
     * and a renamed entity moves to the end.
     */
    private final Map<ObjectIdentity, Entry> entries = new LinkedHashMap<>();

    /**
     * Each list holds copies owned by this service, which lets renameAce change ids in place
     * without touching any caller's objects.
     */
    private final Map<SidIdentity, List<AceOverride>> overrides = new HashMap<>();

    /**
     * parent is null for a top-level entity; a null owner reads back as the system user in toAcl.
     */
    private static class Entry {
        ObjectIdentity parent;
        boolean childEntitiesAllowed;
        String owner;
    }

    @Override
    public synchronized void createAcl(ObjectIdentity objectIdentity, ObjectIdentity parent, boolean childEntitiesAllowed, String owner) {
        // Both checks run before anything is stored, so a duplicate or an unknown parent leaves
        // the map unchanged.
        if (entries.containsKey(objectIdentity)) {
            throw new AlreadyExistsException("Object identity '" + objectIdentity + "' already exists");
        }
        if (parent != null && !entries.containsKey(parent)) {
            throw new NotFoundException("No parent found: " + parent);
        }
        Entry entry = new Entry();
        entry.parent = parent;
        entry.childEntitiesAllowed = childEntitiesAllowed;
        entry.owner = owner;
        entries.put(objectIdentity, entry);
    }

    @Override
    public synchronized MutableAcl createAcl(ObjectIdentity objectIdentity) {
        // Creates a top-level entity that may not have children and has no owner, so the returned
        // Acl's owner is the system user.
        createAcl(objectIdentity, null, false, null);
        return toAcl(objectIdentity);
    }

    @Override
    public synchronized Acl readAclById(ObjectIdentity object) {
        // Returns null rather than throwing for an unknown entity, unlike readAclsById.
        return entries.containsKey(object) ? toAcl(object) : null;
    }

    @Override
    public Acl readAclById(ObjectIdentity object, List<Sid> sids) {
        // The sids filter is ignored because the built Acls hold no entries to filter.
        return readAclById(object);
    }

    @Override
    public synchronized Map<ObjectIdentity, Acl> readAclsById(List<ObjectIdentity> objects) {
        Map<ObjectIdentity, Acl> acls = new HashMap<>();
        for (ObjectIdentity object : objects) {
            // One unknown entity fails the whole call and no partial map is returned.
            if (!entries.containsKey(object)) {
                throw new NotFoundException("No ACL found for " + object);
            }
            acls.put(object, toAcl(object));
        }
        return acls;
    }

    @Override
    public Map<ObjectIdentity, Acl> readAclsById(List<ObjectIdentity> objects, List<Sid> sids) {
        return readAclsById(objects);
    }

    @Override
    public synchronized List<ObjectIdentity> findChildren(ObjectIdentity parent) {
        List<ObjectIdentity> children = new ArrayList<>();
        for (Map.Entry<ObjectIdentity, Entry> e : entries.entrySet()) {
            // Only direct children match; calling equals on the given parent keeps top-level
            // entities, whose parent is null, out.
            if (parent.equals(e.getValue().parent)) {
                children.add(e.getKey());
            }
        }
        return children;
    }

    /**
     * Deletes the entity and the overrides on it; nothing happens for an unknown entity.
     */
    @Override
    public synchronized void deleteAcl(ObjectIdentity objectIdentity, boolean deleteChildren) {
        if (objectIdentity == null || !entries.containsKey(objectIdentity)) {
            return;
        }
        // Children are found before anything is removed, so a ChildrenExistException leaves the
        // tree intact.
        List<ObjectIdentity> children = findChildren(objectIdentity);
        if (!children.isEmpty() && !deleteChildren) {
            throw new ChildrenExistException("Cannot delete '" + objectIdentity + "': it has children");
        }
        // Recursing with deleteChildren true removes whole subtrees depth first, each child
        // clearing its own overrides before its parent goes.
        for (ObjectIdentity child : children) {
            deleteAcl(child, true);
        }
        entries.remove(objectIdentity);
        // Every sid's list is scanned because overrides refer to the entity only by type and id.
        for (List<AceOverride> list : overrides.values()) {
            list.removeIf(o -> matches(o, objectIdentity));
        }
    }

    /**
     * Only the parent of the given Acl is taken over.
     */
    @Override
    public synchronized MutableAcl updateAcl(MutableAcl acl) {
        // Permissions, owner and entries on the passed Acl are ignored; an unknown entity or new
        // parent raises NotFoundException from updateParent.
        Acl parent = acl.getParentAcl();
        updateParent(acl.getObjectIdentity(), parent != null ? parent.getObjectIdentity() : null);
        return toAcl(acl.getObjectIdentity());
    }

    @Override
    public synchronized void updateParent(ObjectIdentity objectIdentity, ObjectIdentity parent) {
        Entry entry = get(objectIdentity);
        // Walks from the new parent up through its ancestors; meeting the entity itself means the
        // move would form a cycle. With A the parent of B, updateParent(A, B) visits B, then A,
        // and throws; a null parent skips the loop and makes the entity top-level.
        for (ObjectIdentity p = parent; p != null; p = get(p).parent) {
            if (p.equals(objectIdentity)) {
                throw new IllegalArgumentException(parent + " cannot become the parent of " + objectIdentity);
            }
        }
        entry.parent = parent;
    }

    /**
     * Gives the entity a new id; its children and the overrides on it follow.
     */
    @Override
    public synchronized void renameAce(ObjectIdentity objectIdentity, String newId) {
        Entry entry = get(objectIdentity);
        // Only the id changes; the type is taken from the old identity.
        ObjectIdentity renamed = new ObjectIdentityImpl(objectIdentity.getType(), newId);
        if (entries.containsKey(renamed)) {
            throw new AlreadyExistsException("Object identity '" + renamed + "' already exists");
        }
        // Removing and reinserting changes the map key, and children's parent links are rewritten
        // next so findChildren and toAcl still reach them.
        entries.remove(objectIdentity);
        entries.put(renamed, entry);
        for (Entry other : entries.values()) {
            if (objectIdentity.equals(other.parent)) {
                other.parent = renamed;
            }
        }
        for (List<AceOverride> list : overrides.values()) {
            for (AceOverride override : list) {
                if (matches(override, objectIdentity)) {
                    // Editing the stored overrides in place is possible because this service owns
                    // those copies.
                    override.setId(newId);
                }
            }
        }
    }

    @Override
    public synchronized void copyAce(ObjectIdentity objectIdentity, String newId, ObjectIdentity newParent) {
        Entry entry = get(objectIdentity);
        ObjectIdentity copy = new ObjectIdentityImpl(objectIdentity.getType(), newId);
        // createAcl runs first, so a taken id or an unknown newParent throws before any override
        // is copied.
        createAcl(copy, newParent, entry.childEntitiesAllowed, entry.owner);
        for (List<AceOverride> list : overrides.values()) {
            // Copies are gathered apart and added after the loop, because adding to the list while
            // iterating it would raise ConcurrentModificationException.
            List<AceOverride> copies = new ArrayList<>();
            for (AceOverride override : list) {
                if (matches(override, objectIdentity)) {
                    AceOverride c = copyOf(override);
                    c.setId(newId);
                    copies.add(c);
                }
            }
            list.addAll(copies);
        }
    }

    @Override
    public synchronized Collection<AceOverride> getOverrides(String sid, boolean principal) {
        // Hands out copies so callers cannot change stored overrides except through setOverrides.
        List<AceOverride> copies = new ArrayList<>();
        List<AceOverride> list = overrides.get(new SidIdentity(sid, principal));
        if (list != null) {
            for (AceOverride override : list) {
                copies.add(copyOf(override));
            }
        }
        return copies;
    }

    @Override
    public synchronized void setOverrides(String sid, boolean principal, Collection<AceOverride> newOverrides) {
        // Copies the input so later changes by the caller do not reach the store; an empty
        // collection removes the sid's key instead.
        List<AceOverride> list = new ArrayList<>();
        for (AceOverride override : newOverrides) {
            list.add(copyOf(override));
        }
        if (list.isEmpty()) {
            overrides.remove(new SidIdentity(sid, principal));
        } else {
            overrides.put(new SidIdentity(sid, principal), list);
        }
    }

    @Override
    public synchronized Map<String, Boolean> getEntities(String type) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map.Entry<ObjectIdentity, Entry> e : entries.entrySet()) {
            if (e.getKey().getType().equals(type)) {
                // The identifier is turned into a string, the same form override ids are compared
                // in.
                result.put(e.getKey().getIdentifier().toString(), e.getValue().childEntitiesAllowed);
            }
        }
        return result;
    }

    @Override
    public synchronized void deleteSid(String sid, boolean principal) {
        // Only the sid's overrides are removed; entities it owns keep their owner.
        overrides.remove(new SidIdentity(sid, principal));
    }

    /**
     * Throws NotFoundException instead of returning null, which updateParent, renameAce and
     * copyAce rely on to reject unknown entities.
     */
    private Entry get(ObjectIdentity objectIdentity) {
        Entry entry = entries.get(objectIdentity);
        if (entry == null) {
            throw new NotFoundException("No ACL found for " + objectIdentity);
        }
        return entry;
    }

    /**
     * Callers make sure the entity exists before this runs. The parent Acl is rebuilt recursively
     * up to the top on each call, and the AclImpl gets the entity's string form as its id, no
     * loaded sids and entry inheritance turned on.
     */
    private AclImpl toAcl(ObjectIdentity objectIdentity) {
        Entry entry = entries.get(objectIdentity);
        Acl parent = entry.parent != null ? toAcl(entry.parent) : null;
        Sid owner = new PrincipalSid(entry.owner != null ? entry.owner : SecurityHelper.SYSTEM_USER);
        return new AclImpl(objectIdentity, objectIdentity.toString(), NO_CHECK, GRANTING, parent, null, true, owner);
    }

    private static boolean matches(AceOverride override, ObjectIdentity objectIdentity) {
        // Compares the identifier's string form, so identifiers of different Java types with the
        // same text match the same override.
        return objectIdentity.getType().equals(override.getTypeName()) && objectIdentity.getIdentifier().toString().equals(override.getId());
    }

    private static AceOverride copyOf(AceOverride override) {
        // A field-by-field copy, used on every path into and out of the override store.
        AceOverride copy = new AceOverride();
        copy.setId(override.getId());
        copy.setTypeName(override.getTypeName());
        copy.setGrantPermission(override.getGrantPermission());
        copy.setDenyPermission(override.getDenyPermission());
        return copy;
    }
}
