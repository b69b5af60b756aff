package com.pb.spectrum.platform.server.common.security.acl.impl;

import com.g1.dcg.server.security.SecurityHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The roles that hold every permission on every entity. The system user is privileged too.
 */
public class SpectrumPrivilegedRoles {

    private Set<String> roles = Collections.emptySet();

    public void setRoles(Set<String> roles) {
        this.roles = roles != null ? new HashSet<>(roles) : Collections.<String>emptySet();
    }

    /**
     * @param principal
     *            true when name is a user name, false when it is a role name
     */
    public boolean isPrivileged(String name, boolean principal) {
        return principal ? SecurityHelper.isSystemUser(name) : roles.contains(name);
    }
}
