/*
 * Signals that a user lacks a permission on an entity, building its message from the user, the
 * permission, the type and the id.
 */
package com.pb.spectrum.api.security;

public class ProductSecurityAccessDeniedException extends ProductSecurityException {

    private static final long serialVersionUID = 1L;

    public ProductSecurityAccessDeniedException(String user, String id, String type, ProductSecurityPermission permission) {
        super("User " + user + " has no " + permission + " permission on " + type + " '" + id + "'");
    }
}
