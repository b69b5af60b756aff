package com.g1.dcg.server.security;

import com.pb.spectrum.api.persistence.Id;

import java.io.Serializable;

/**
 * The password rules for accounts: when advanced control is enabled, a password needs at least
 * minLength characters. Stored as one row with a fixed id.
 */
public class AccountPasswordPolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    static final String ID = "accountPasswordPolicy";

    @Id
    private String id = ID;
    private boolean enableAdvanceControl;
    private int minLength;

    public boolean isEnableAdvanceControl() {
        return enableAdvanceControl;
    }

    public void setEnableAdvanceControl(boolean enableAdvanceControl) {
        this.enableAdvanceControl = enableAdvanceControl;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }
}
