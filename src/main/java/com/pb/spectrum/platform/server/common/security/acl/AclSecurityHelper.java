package com.pb.spectrum.platform.server.common.security.acl;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.security.IdRetrievalStrategy;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.platform.server.common.security.acl.domain.SpectrumPermission;
import com.pb.spectrum.platform.server.common.security.acl.impl.SpectrumPrivilegedRoles;
import com.pb.spectrum.platform.server.common.security.acl.memory.SidMetadataService;
import com.pb.spectrum.platform.server.common.security.acl.model.AceOverride;
import com.pb.spectrum.platform.server.common.security.acl.model.SidIdentity;
import com.pb.spectrum.platform.server.common.security.acl.model.SpectrumMutableAclService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.model.Acl;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.acls.model.Sid;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * Answers permission questions for an Authentication on a secured entity (type, id).
 * <p>
 * The effective mask is: every bit when authorization is off or a sid of the Authentication is
 * privileged; otherwise the OR of the sids' defaults for the type, then, level by level from the
 * topmost ancestor of the entity down to the entity itself, the bits the sids' overrides on that
 * level grant are added and the bits they deny are removed. An entity that has no ACL entry gets
 * the type defaults changed by the overrides on its own id.
 */
public class AclSecurityHelper {

    /** Every permission bit. */
    private static final int ALL = SpectrumPermission.createMask(Arrays.asList(SpectrumPermission.parseMask(-1)));

    private SpectrumMutableAclService aclService;
    private SidMetadataService sidService;
    private SpectrumPrivilegedRoles privilegedRoles;
    private volatile boolean authorizationEnabled = true;

    public void setAclService(SpectrumMutableAclService aclService) {
        this.aclService = aclService;
    }

    public void setSidService(SidMetadataService sidService) {
        this.sidService = sidService;
    }

    public void setPrivilegedRoles(SpectrumPrivilegedRoles privilegedRoles) {
        this.privilegedRoles = privilegedRoles;
    }

    public void setAuthorizationEnabled(boolean authorizationEnabled) {
        this.authorizationEnabled = authorizationEnabled;
    }

    public boolean isAuthorizationEnabled() {
        return authorizationEnabled;
    }

    public boolean hasPermission(String id, String type, Permission permission) {
        return (getPermissions(type, id) & permission.getMask()) != 0;
    }

    public boolean hasPermission(String id, String type, ProductSecurityPermission permission) {
        return (getPermissions(type, id) & permission.getMask()) != 0;
    }

    /**
     * @return the sids of the current user: the user and each of its roles
     */
    public Collection<Sid> getCurrentUserSids() {
        return AclSecurityUtil.getSids(SecurityHelper.getAuthentication());
    }

    /**
     * Removes the items on which the current user does not hold the permission.
     */
    public void filterCollection(Collection<?> items, String type, ProductSecurityPermission permission, IdRetrievalStrategy idRetriever) {
        filterCollection(items, type, Collections.singletonList(permission), idRetriever);
    }

    /**
     * Removes the items on which the current user holds none of the permissions.
     */
    public void filterCollection(Collection<?> items, String type, List<ProductSecurityPermission> permissions, IdRetrievalStrategy idRetriever) {
        int mask = ProductSecurityPermission.convert(permissions.toArray(new ProductSecurityPermission[permissions.size()]));
        Authentication authentication = SecurityHelper.getAuthentication();
        for (Iterator<?> it = items.iterator(); it.hasNext();) {
            if ((getPermissions(authentication, type, idRetriever.getId(it.next())) & mask) == 0) {
                it.remove();
            }
        }
    }

    /**
     * @return true when the current user holds one of the roles (authorities)
     */
    public boolean hasAnyRole(String... roles) {
        Authentication authentication = SecurityHelper.getAuthentication();
        if (authentication == null || roles == null) {
            return false;
        }
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            for (String role : roles) {
                if (role.equals(authority.getAuthority())) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getCurrentLoggedInUser() {
        return SecurityHelper.getLoggedInUsername();
    }

    /**
     * @return the effective permission mask of the current user on the entity
     */
    public int getPermissions(String type, String id) {
        return getPermissions(SecurityHelper.getAuthentication(), type, id);
    }

    /**
     * @return true when the Authentication is the system user or holds a privileged role
     */
    public boolean isPrivileged(Authentication authentication) {
        for (Sid sid : AclSecurityUtil.getSids(authentication)) {
            if (privilegedRoles.isPrivileged(AclSecurityUtil.getSidName(sid), AclSecurityUtil.isPrincipal(sid))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the effective permission mask of the Authentication on the entity (see the class
     *         comment); 0 for a null Authentication while authorization is on
     */
    public int getPermissions(Authentication authentication, String type, String id) {
        if (!authorizationEnabled || isPrivileged(authentication)) {
            return ALL;
        }
        List<Sid> sids = AclSecurityUtil.getSids(authentication);
        int mask = 0;
        List<Collection<AceOverride>> sidOverrides = new ArrayList<>();
        for (Sid sid : sids) {
            String name = AclSecurityUtil.getSidName(sid);
            boolean principal = AclSecurityUtil.isPrincipal(sid);
            Collection<Permission> defaults = sidService.getSidDefaults(new SidIdentity(name, principal)).get(type);
            mask |= SpectrumPermission.createMask(defaults);
            sidOverrides.add(aclService.getOverrides(name, principal));
        }
        if (id == null) {
            return mask;
        }
        for (ObjectIdentity level : getLineage(type, id)) {
            String levelType = level.getType();
            String levelId = level.getIdentifier().toString();
            int grant = 0;
            int deny = 0;
            for (Collection<AceOverride> overrides : sidOverrides) {
                for (AceOverride override : overrides) {
                    if (levelType.equals(override.getTypeName()) && levelId.equals(override.getId())) {
                        grant |= override.getGrantPermission();
                        deny |= override.getDenyPermission();
                    }
                }
            }
            mask = (mask | grant) & ~deny;
        }
        return mask;
    }

    /**
     * @return the entities from the topmost ancestor down to the entity; the id alone when the entity
     *         has no ACL entry
     */
    private List<ObjectIdentity> getLineage(String type, String id) {
        List<ObjectIdentity> lineage = new ArrayList<>();
        ObjectIdentity entity = new ObjectIdentityImpl(type, id);
        Acl acl = aclService.readAclById(entity);
        if (acl == null) {
            lineage.add(entity);
            return lineage;
        }
        for (; acl != null; acl = acl.getParentAcl()) {
            lineage.add(0, acl.getObjectIdentity());
        }
        return lineage;
    }
}
