/*
 * Holds one data resource's expiry-notice settings as a node entity keyed by its resource
 * identifier. The fields are plain get/set properties with no checks, so callers read or set each
 * value directly.
 */
package com.pb.spectrum.platform.server.config.api.expiration;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;

import java.io.Serializable;

/**
 * The expiry notice settings of one data resource: whether a notice is sent for it and its warning
 * period in days.
 */
@NodeEntity(name = "ExpirationConfiguration")
public class ExpirationConfiguration implements Serializable {
    @Id
    private ProductResourceIdentifier id;
    private boolean sendNotification;
    /**
     * An int with no bounds enforced here; it stays 0 days until set.
     */
    private int warningPeriod;

    public ProductResourceIdentifier getId() {
        return id;
    }

    public void setId(ProductResourceIdentifier id) {
        this.id = id;
    }

    public boolean getSendNotification() {
        return sendNotification;
    }

    public void setSendNotification(boolean sendNotification) {
        this.sendNotification = sendNotification;
    }

    public int getWarningPeriod() {
        return warningPeriod;
    }

    public void setWarningPeriod(int warningPeriod) {
        this.warningPeriod = warningPeriod;
    }
}
