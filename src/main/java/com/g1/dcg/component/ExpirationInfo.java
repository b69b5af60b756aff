package com.g1.dcg.component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A node of an expiry report: something that expires on a date (a mode of a module, a data
 * resource) or a group of such nodes. check gives each node its status: EXPIRED when the date has
 * passed, APPROACHING within the warning period, else OKAY; a group takes its children's worst.
 */
public class ExpirationInfo implements Comparable<ExpirationInfo>, Serializable {
    private static final long DAY = 24L * 60 * 60 * 1000;

    public enum Status { OKAY, APPROACHING, EXPIRED }

    private final String name;
    private Date date;
    private Status status = Status.OKAY;
    private final List<ExpirationInfo> children = new ArrayList<>();

    public ExpirationInfo(String name) {
        this.name = name;
    }

    /** daysToExpire is not kept: check is given the warning period. */
    public ExpirationInfo(String name, Date date, int daysToExpire) {
        this.name = name;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Status getStatus() {
        return status;
    }

    public List<ExpirationInfo> getChildren() {
        return children;
    }

    /** Adds a child; null (a group that removeOkay emptied) is left out. */
    public void add(ExpirationInfo child) {
        if (child != null) {
            children.add(child);
        }
    }

    /** Sets the status of this node and its children for a warning period of this many days. */
    public void check(int daysToExpire) {
        status = Status.OKAY;
        if (date != null) {
            long now = System.currentTimeMillis();
            if (date.getTime() < now) {
                status = Status.EXPIRED;
            } else if ((date.getTime() - now) / DAY <= (long) daysToExpire) {
                status = Status.APPROACHING;
            }
        }
        for (ExpirationInfo child : children) {
            child.check(daysToExpire);
            if (child.status.compareTo(status) > 0) {
                status = child.status;
            }
        }
    }

    /** A copy without the OKAY nodes, or null when nothing but OKAY nodes is left. */
    public ExpirationInfo removeOkay() {
        ExpirationInfo copy = new ExpirationInfo(name, date, 0);
        copy.status = status;
        for (ExpirationInfo child : children) {
            copy.add(child.removeOkay());
        }
        return copy.children.isEmpty() && status == Status.OKAY ? null : copy;
    }

    @Override
    public int compareTo(ExpirationInfo other) {
        return String.valueOf(name).compareTo(String.valueOf(other.name));
    }

    @Override
    public String toString() {
        return name + (date == null ? "" : ": " + status + ", expires " + date);
    }
}
