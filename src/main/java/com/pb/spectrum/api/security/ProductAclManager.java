package com.pb.spectrum.api.security;

/**
 * Permission queries and overrides offered to products.
 */
public interface ProductAclManager {
}
