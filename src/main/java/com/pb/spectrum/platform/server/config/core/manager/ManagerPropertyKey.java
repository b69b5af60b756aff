/*
 * Composite key pairing a manager name with a property name. Equality, hashing and the text form
 * all use both fields, so two keys built from the same pair match as map keys or persisted ids.
 */
package com.pb.spectrum.platform.server.config.core.manager;

import java.io.Serializable;
import java.util.Objects;

/**
 * Composite id of a {@link ManagerProperty}: the manager's persist name and the property name.
 */
public class ManagerPropertyKey implements Serializable
{
    private String managerName;
    private String propertyName;

    /**
     * Lets the key be built empty and filled through the setters; both fields are null until set.
     */
    public ManagerPropertyKey()
    {
    }

    public ManagerPropertyKey(String managerName, String propertyName)
    {
        this.managerName = managerName;
        this.propertyName = propertyName;
    }

    public String getManagerName()
    {
        return managerName;
    }

    public void setManagerName(String managerName)
    {
        this.managerName = managerName;
    }

    public String getPropertyName()
    {
        return propertyName;
    }

    public void setPropertyName(String propertyName)
    {
        this.propertyName = propertyName;
    }

    @Override
    public boolean equals(Object o)
    {
        // The instanceof test also rejects null. Both fields compare null-safely, so two keys
        // whose names are both null are equal.
        if (!(o instanceof ManagerPropertyKey))
        {
            return false;
        }
        ManagerPropertyKey other = (ManagerPropertyKey) o;
        return Objects.equals(managerName, other.managerName) && Objects.equals(propertyName, other.propertyName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(managerName, propertyName);
    }

    @Override
    public String toString()
    {
        // Renders as manager.property: "mail" and "host" give "mail.host", and a null part shows
        // as "null".
        return managerName + "." + propertyName;
    }
}
