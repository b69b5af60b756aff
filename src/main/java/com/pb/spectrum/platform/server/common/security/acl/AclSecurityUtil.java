package com.pb.spectrum.platform.server.common.security.acl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.security.acls.domain.GrantedAuthoritySid;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.model.Sid;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Conversions between sids, their names and Authentications.
 */
public final class AclSecurityUtil {

    private AclSecurityUtil() {
    }

    /**
     * The Authentication of a role sid: it stands for the role alone, with no user.
     */
    static final class RoleAuthentication extends UsernamePasswordAuthenticationToken {

        private static final long serialVersionUID = 1L;

        RoleAuthentication(String role) {
            super(role, null, Collections.singletonList(new SimpleGrantedAuthority(role)));
        }
    }

    public static String getSidName(Sid sid) {
        if (sid instanceof PrincipalSid) {
            return ((PrincipalSid) sid).getPrincipal();
        }
        return ((GrantedAuthoritySid) sid).getGrantedAuthority();
    }

    public static boolean isPrincipal(Sid sid) {
        return sid instanceof PrincipalSid;
    }

    /**
     * Builds the Authentication of a sid: for a user, the user with the given roles as authorities;
     * for a role, the role itself.
     */
    public static Authentication createAuthentication(String sid, boolean principal, Collection<String> roles) {
        if (!principal) {
            return new RoleAuthentication(sid);
        }
        List<GrantedAuthority> authorities = new ArrayList<>();
        if (roles != null) {
            for (String role : roles) {
                authorities.add(new SimpleGrantedAuthority(role));
            }
        }
        return new UsernamePasswordAuthenticationToken(sid, null, authorities);
    }

    /**
     * @return the user sid (unless the Authentication stands for a role) and one sid per authority;
     *         empty for a null Authentication
     */
    static List<Sid> getSids(Authentication authentication) {
        List<Sid> sids = new ArrayList<>();
        if (authentication == null) {
            return sids;
        }
        if (!(authentication instanceof RoleAuthentication)) {
            sids.add(new PrincipalSid(authentication.getName()));
        }
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            sids.add(new GrantedAuthoritySid(authority.getAuthority()));
        }
        return sids;
    }
}
