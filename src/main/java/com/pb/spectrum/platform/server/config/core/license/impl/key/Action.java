package com.pb.spectrum.platform.server.config.core.license.impl.key;

import java.util.ArrayList;
import java.util.List;

/**
 * One change a license key makes: its type, the entity it brings or names, and references
 * (type and name, in order) to where in the license it applies.
 */
public class Action {
    private String type;
    private Object entity;
    private String entityType;
    private final List<String[]> references = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getEntity() {
        return entity;
    }

    public void setEntity(Object entity) {
        this.entity = entity;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public void addReference(String type, String name) {
        references.add(new String[] {type, name});
    }

    /** The name of the first reference of this type, or null. */
    public String getReference(String type) {
        for (String[] reference : references) {
            if (reference[0] != null && reference[0].equals(type)) {
                return reference[1];
            }
        }
        return null;
    }
}
