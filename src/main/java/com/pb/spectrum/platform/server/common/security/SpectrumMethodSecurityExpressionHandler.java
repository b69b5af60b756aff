/*
 * Plugs SpectrumMethodSecurityExpressionRoot into Spring method security. For each secured
 * invocation it builds a new root that carries the authentication, plus the ACL helper and
 * configuration manager given through the setters. It also sets the target, the permission
 * evaluator, a trust resolver and the role hierarchy on that root.
 */
package com.pb.spectrum.platform.server.common.security;

import com.pb.spectrum.platform.server.common.security.acl.AclSecurityHelper;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.Authentication;

/**
 * Method-security expression handler whose expressions can also call
 * {@code hasDefaultPermission(type, permission)}.
 */
public class SpectrumMethodSecurityExpressionHandler extends DefaultMethodSecurityExpressionHandler {

    /**
     * Both collaborators are passed unchanged to every root and are used there only by
     * hasDefaultPermission, so both setters need to run before expressions call it.
     */
    private AclSecurityHelper aclSecurityHelper;
    private AclConfigurationManager aclConfigurationManager;

    public void setAclSecurityHelper(AclSecurityHelper aclSecurityHelper) {
        this.aclSecurityHelper = aclSecurityHelper;
    }

    public void setAclConfigurationManager(AclConfigurationManager aclConfigurationManager) {
        this.aclConfigurationManager = aclConfigurationManager;
    }

    @Override
    protected MethodSecurityExpressionOperations createSecurityExpressionRoot(Authentication authentication, MethodInvocation invocation) {
        SpectrumMethodSecurityExpressionRoot root = new SpectrumMethodSecurityExpressionRoot(authentication, aclSecurityHelper, aclConfigurationManager);
        // Lets expressions reach the invoked object through getThis.
        root.setThis(invocation.getThis());
        root.setPermissionEvaluator(getPermissionEvaluator());
        // Each root gets a new AuthenticationTrustResolverImpl, which the inherited isAnonymous
        // and isRememberMe checks use.
        root.setTrustResolver(new AuthenticationTrustResolverImpl());
        root.setRoleHierarchy(getRoleHierarchy());
        return root;
    }
}
