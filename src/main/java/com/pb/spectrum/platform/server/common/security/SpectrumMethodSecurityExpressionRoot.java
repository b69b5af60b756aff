/*
 * Serves as the evaluation root of method-security expressions. It inherits Spring's checks from
 * SecurityExpressionRoot and adds hasDefaultPermission. It also holds the filter object, the
 * return object and the target that the framework reads while filtering and after the method
 * returns. The handler creates one root per invocation and sets the target before handing it out.
 */
package com.pb.spectrum.platform.server.common.security;

import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityHelper;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;

import org.springframework.security.access.expression.SecurityExpressionRoot;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.core.Authentication;

/**
 * The root of method-security expressions: Spring's functions plus
 * {@code hasDefaultPermission(type, 'READ')}.
 */
public class SpectrumMethodSecurityExpressionRoot extends SecurityExpressionRoot implements MethodSecurityExpressionOperations {

    /**
     * Supplied by the handler for each root; only hasDefaultPermission uses these two.
     */
    private final AclSecurityHelper aclSecurityHelper;
    private final AclConfigurationManager aclConfigurationManager;
    /**
     * Set by the framework for each element while a collection is filtered; null otherwise.
     */
    private Object filterObject;
    /**
     * Set by the framework once the method has returned, for post-invocation expressions.
     */
    private Object returnObject;
    private Object target;

    public SpectrumMethodSecurityExpressionRoot(Authentication authentication, AclSecurityHelper aclSecurityHelper,
            AclConfigurationManager aclConfigurationManager) {
        super(authentication);
        this.aclSecurityHelper = aclSecurityHelper;
        this.aclConfigurationManager = aclConfigurationManager;
    }

    /**
     * True for the system user and privileged roles and while authorization is off; otherwise when
     * a default or an override of the current user grants the permission on the type (which may
     * contain '*').
     */
    public boolean hasDefaultPermission(String type, String permission) {
        Authentication authentication = getAuthentication();
        // The checks run in order: the system user by name, then privileged sids, then the global
        // switch. Any one of them returns true before the ACL configuration is consulted.
        if (SecurityHelper.isSystemUser(authentication.getName()) || aclSecurityHelper.isPrivileged(authentication)
            || !aclSecurityHelper.isAuthorizationEnabled()) {
            return true;
        }
        // The permission name becomes a bit mask through SpectrumPermissionEvaluator.toMask. The
        // configuration manager then answers for the type and that mask, and no Authentication is
        // passed to it.
        return aclConfigurationManager.hasDefaultOrOverridePermission(type, SpectrumPermissionEvaluator.toMask(permission));
    }

    @Override
    public void setFilterObject(Object filterObject) {
        this.filterObject = filterObject;
    }

    @Override
    public Object getFilterObject() {
        return filterObject;
    }

    @Override
    public void setReturnObject(Object returnObject) {
        this.returnObject = returnObject;
    }

    @Override
    public Object getReturnObject() {
        return returnObject;
    }

    /**
     * Package-private, so only code in this package, such as the handler, sets the target.
     */
    void setThis(Object target) {
        this.target = target;
    }

    @Override
    public Object getThis() {
        return target;
    }
}
