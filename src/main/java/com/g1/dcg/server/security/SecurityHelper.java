package com.g1.dcg.server.security;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Logs users in against the stored accounts and gives access to the current and the system
 * identity. The authorities of a logged-in user are the role names of the account.
 */
public class SecurityHelper {

    public static final String SYSTEM_USER = "system";

    private static final Log log = LogFactory.getLog(SecurityHelper.class);

    /** The system credential, made at random for the life of this process. */
    private static final String SYSTEM_TOKEN = createToken();

    private static final Authentication SYSTEM_AUTHENTICATION = new UsernamePasswordAuthenticationToken(SYSTEM_USER, null,
        Collections.singletonList(new SimpleGrantedAuthority(RoleConstants.ADMIN_ROLE)));

    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Checks the password against the stored, enabled account and makes that account the current
     * identity of this thread. The system user may also log in with the system token.
     *
     * @return the Authentication now in the security context
     */
    public Authentication login(String username, String password) throws AuthenticationException {
        if (username == null || password == null) {
            throw new AuthenticationException("User name and password are required");
        }
        Authentication authentication;
        if (isSystemUser(username) && matches(SYSTEM_TOKEN, password)) {
            authentication = SYSTEM_AUTHENTICATION;
        } else {
            UserAccount account = entityManager.find(UserAccount.class, username);
            if (account == null || !account.isEnabled() || account.getPassword() == null || !matches(account.getPassword(), password)) {
                log.info("Failed login for user " + username);
                throw new AuthenticationException("Authentication failed for user " + username);
            }
            authentication = AclSecurityUtil.createAuthentication(account.getName(), true, account.getRoles());
        }
        SecurityContextHolder.getContext().setAuthentication(authentication);
        return authentication;
    }

    /**
     * @return the credential of the system user, valid for this process only
     */
    public String getSystemToken() {
        return SYSTEM_TOKEN;
    }

    /**
     * @return the name of the current user, or null when nobody is logged in
     */
    public static String getLoggedInUsername() {
        Authentication authentication = getAuthentication();
        return authentication != null ? authentication.getName() : null;
    }

    public static boolean isSystemUser(String username) {
        return SYSTEM_USER.equals(username);
    }

    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /**
     * @return the identity of the system: user "system" with the authority "admin"
     */
    public static Authentication getSystemAuthentication() {
        return SYSTEM_AUTHENTICATION;
    }

    private static boolean matches(String expected, String given) {
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8));
    }

    private static String createToken() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
