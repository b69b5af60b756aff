package com.pb.spectrum.api.security;

import java.util.Set;

/**
 * A secured item that can carry the names of the permissions the caller holds on it.
 */
public interface Securable {

    String getType();

    Object getIdentifier();

    void setPermissions(Set<String> permissions);
}
