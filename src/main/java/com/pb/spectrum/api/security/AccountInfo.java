/*
 * Holds a user account's name and e-mail address as a serializable pair fixed at construction.
 */
package com.pb.spectrum.api.security;

import java.io.Serializable;

/**
 * Name and e-mail address of a user account.
 */
public class AccountInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized forms readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String email;

    public AccountInfo(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
