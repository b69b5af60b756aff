package com.pb.spectrum.platform.server.common.security;

import com.g1.dcg.server.security.SecurityHelper;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.DeclarePrecedence;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Runs every execution of a {@code @SystemMethod} method, private ones too, as the system identity
 * and restores the caller's security context afterwards. It runs outside the other aspects, so
 * that the method-security checks and the audit of the method see the system identity.
 */
@Aspect
@DeclarePrecedence("com.pb.spectrum.platform.server.common.security.SystemMethodAspect, com.pb.spectrum.platform.server.common.security.AuditAspect, *")
public class SystemMethodAspect {

    @Around("execution(@com.pb.spectrum.api.security.SystemMethod * *(..))")
    public Object runAsSystem(ProceedingJoinPoint jp) throws Throwable {
        SecurityContext previous = SecurityContextHolder.getContext();
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(SecurityHelper.getSystemAuthentication());
        SecurityContextHolder.setContext(context);
        try {
            return jp.proceed();
        } finally {
            SecurityContextHolder.setContext(previous);
        }
    }
}
