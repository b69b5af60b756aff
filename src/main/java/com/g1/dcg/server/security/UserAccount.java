/*
 * Stored user account keyed by name, with password, enabled flag, role names and email address; a
 * new account starts enabled with no roles.
 */
package com.g1.dcg.server.security;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A platform user account, stored by name. The roles are role names (for example "admin").
 */
@NodeEntity(name = "UserAccount")
public class UserAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private String name;
    /**
     * Login compares it byte for byte with the given password; a null password lets no login
     * succeed.
     */
    private String password;
    /**
     * A disabled account fails login even with the right password.
     */
    private boolean enabled = true;
    private Set<String> roles = new HashSet<>();
    private String emailAddress;

    public UserAccount() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        // Copies the given set, so later changes to it don't reach the account; null becomes an
        // empty set.
        this.roles = roles != null ? new HashSet<>(roles) : new HashSet<>();
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String toString() {
        return "UserAccount[" + name + "]";
    }
}
