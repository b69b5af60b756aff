/*
 * Base type for the limits on a license mode: subclasses give only a type name, while this class
 * holds the shared id, dates, limit and the rollover, warning and grace amounts. Identity rests on
 * the concrete class and the id alone, so restrictions with the same id and class compare equal
 * whatever their other fields hold.
 */
package com.pb.spectrum.platform.server.config.api.license;

import java.io.Serializable;
import java.util.Date;

/**
 * A limit on a mode, identified by its id: modes that name one id share one restriction.
 */
public abstract class Restriction implements Serializable {
    private String id;
    private Date startDate;
    private Date lastAppliedDate;
    private long limit;
    private long rolloverDuration;
    private long rolloverAmount;
    private long warningAmount;
    private long graceAmount;
    private String info;

    /** The kind of restriction, e.g. for messages. */
    public abstract String getType();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getLastAppliedDate() {
        return lastAppliedDate;
    }

    public void setLastAppliedDate(Date lastAppliedDate) {
        this.lastAppliedDate = lastAppliedDate;
    }

    public long getLimit() {
        return limit;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public long getRolloverDuration() {
        return rolloverDuration;
    }

    public void setRolloverDuration(long rolloverDuration) {
        this.rolloverDuration = rolloverDuration;
    }

    public long getRolloverAmount() {
        return rolloverAmount;
    }

    public void setRolloverAmount(long rolloverAmount) {
        this.rolloverAmount = rolloverAmount;
    }

    public long getWarningAmount() {
        return warningAmount;
    }

    public void setWarningAmount(long warningAmount) {
        this.warningAmount = warningAmount;
    }

    public long getGraceAmount() {
        return graceAmount;
    }

    public void setGraceAmount(long graceAmount) {
        this.graceAmount = graceAmount;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public boolean equals(Object other) {
        // Equal only when both are the exact same class and the id is non-null and equal; a null
        // id is never equal, not even to the same object. Example: a UsageRestriction and an
        // ExpirationRestriction both with id r1 are not equal.
        return other instanceof Restriction && other.getClass() == getClass()
            && id != null && id.equals(((Restriction) other).id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal objects share the id and so the hash; every null-id object
        // hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        // Example: a UsageRestriction with id r1 and limit 100 prints usage[r1, limit=100].
        return getType() + "[" + id + ", limit=" + limit + "]";
    }
}
