/*
 * A reported use of one restriction: the id is final and fixed at construction, while the
 * last-used date can be replaced later through its setter.
 */
package com.pb.spectrum.platform.server.config.api.license;

import java.io.Serializable;
import java.util.Date;

/**
 * A use of a restriction reported by the runtime.
 */
public class RestrictionUpdate implements Serializable {
    private final String id;
    private Date lastUsedDate;

    public RestrictionUpdate(String id, Date lastUsedDate) {
        this.id = id;
        this.lastUsedDate = lastUsedDate;
    }

    public String getId() {
        return id;
    }

    public Date getLastUsedDate() {
        return lastUsedDate;
    }

    public void setLastUsedDate(Date lastUsedDate) {
        this.lastUsedDate = lastUsedDate;
    }
}
