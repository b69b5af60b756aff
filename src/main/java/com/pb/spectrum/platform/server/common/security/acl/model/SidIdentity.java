/*
 * Immutable key naming a user or a role; equality and hash use both the name and the principal
 * flag, so a user and a role with the same name are distinct keys in the sid and override maps. A
 * null name is accepted by Objects.equals and Objects.hash.
 */
package com.pb.spectrum.platform.server.common.security.acl.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names a security identity: a user (principal) or a role.
 */
public class SidIdentity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sidName;
    private final boolean principal;

    public SidIdentity(String sidName, boolean principal) {
        this.sidName = sidName;
        this.principal = principal;
    }

    public String getSidName() {
        return sidName;
    }

    public boolean isPrincipal() {
        return principal;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SidIdentity)) {
            return false;
        }
        SidIdentity other = (SidIdentity) obj;
        return principal == other.principal && Objects.equals(sidName, other.sidName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sidName, principal);
    }

    @Override
    public String toString() {
        // Prefixes the kind, so a role named ops prints as role:ops.
        return (principal ? "user:" : "role:") + sidName;
    }
}
