/*
 * Lets a product log a user in and change a password, each reporting failure through a checked
 * exception.
 */
package com.pb.spectrum.api.security;

/**
 * Security operations offered to products.
 */
public interface ProductSecurityManager {

    void login(String username, String password) throws ProductAuthenticationException;

    void changePassword(String username, String newPassword) throws ProductSecurityException;
}
