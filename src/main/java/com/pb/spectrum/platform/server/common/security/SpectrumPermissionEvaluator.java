package com.pb.spectrum.platform.server.common.security;

import com.pb.spectrum.platform.server.common.security.acl.AclSecurityHelper;
import com.pb.spectrum.platform.server.common.security.acl.domain.SpectrumPermission;

import java.io.Serializable;

import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.core.Authentication;

/**
 * Answers {@code hasPermission(id, type, 'READ')} in security expressions: the permission name
 * is turned into a mask and checked against the effective permissions the
 * AclSecurityHelper computes; one common bit is enough.
 */
public class SpectrumPermissionEvaluator implements PermissionEvaluator {

    private AclSecurityHelper aclSecurityHelper;

    public void setAclSecurityHelper(AclSecurityHelper aclSecurityHelper) {
        this.aclSecurityHelper = aclSecurityHelper;
    }

    @Override
    public boolean hasPermission(Authentication authentication, Serializable targetId, String targetType, Object permission) {
        String id = targetId != null ? targetId.toString() : null;
        return (aclSecurityHelper.getPermissions(authentication, targetType, id) & toMask(permission)) != 0;
    }

    /**
     * Not supported: the platform's expressions always name the id and the type.
     */
    @Override
    public boolean hasPermission(Authentication authentication, Object targetDomainObject, Object permission) {
        return false;
    }

    static int toMask(Object permission) {
        return SpectrumPermission.FACTORY.buildFromName(permission.toString()).getMask();
    }
}
