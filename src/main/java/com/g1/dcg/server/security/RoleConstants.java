package com.g1.dcg.server.security;

/**
 * Names of the platform's built-in roles.
 */
public interface RoleConstants {

    String ADMIN_ROLE = "admin";
}
