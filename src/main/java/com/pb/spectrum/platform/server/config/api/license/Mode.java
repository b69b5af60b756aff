/*
 * A named mode of a feature with the restrictions that limit it; restrictions are added one at a
 * time and kept in insertion order.
 */
package com.pb.spectrum.platform.server.config.api.license;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A mode of a feature and the restrictions that apply to it.
 */
public class Mode implements Serializable {
    private String name;
    private String info;
    /**
     * getRestrictions hands out this list itself; since Restriction equality goes by class and id,
     * list lookups such as contains treat two objects of one class with the same id as one.
     */
    private List<Restriction> restrictions = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public List<Restriction> getRestrictions() {
        return restrictions;
    }

    public void addRestriction(Restriction restriction) {
        restrictions.add(restriction);
    }
}
