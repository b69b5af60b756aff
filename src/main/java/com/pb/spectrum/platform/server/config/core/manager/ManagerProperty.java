/*
 * Persistent row holding one manager property as text, plus the name of the class that text is
 * rebuilt as. The manager name and property name have no fields of their own: they live in the
 * embedded key, which every name getter and setter reads or writes, so that key is the row's
 * identity.
 */
package com.pb.spectrum.platform.server.config.core.manager;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

/**
 * An entity class that represents a persistent manager property.
 */

@NodeEntity(name="ManagerProperty")
@XmlType(name="ManagerProperty")
public class ManagerProperty implements Serializable
{
            
    /**
     * Created with the field, before any constructor body runs, so the name setters called from
     * the constructors always have a key to write into.
     */
    @Id
	private ManagerPropertyKey key = new ManagerPropertyKey();
    
    @Property(name="valueClassName")
	private String valueClassName;
    
    @Property(name="value")
	private String value;
	
	public ManagerProperty()
	{
		// Chains to the four-argument constructor, leaving both key parts, the class name and the
		// value null.
		this(null, null);
	}

	public ManagerProperty(String managerName, String name)
	{
		this(managerName, name, null, null);
	}

	public ManagerProperty(String managerName, String name, String valueClassName, String value)
	{
		setManagerName(managerName);
		setPropertyName(name);
		setValueClassName(valueClassName);
		setValue(value);
	}
	
	public String getManagerName()
	{
		return key.getManagerName();
	}

	public void setManagerName(String managerName)
	{
		key.setManagerName(managerName);
	}

	public String getPropertyName()
	{
		return key.getPropertyName();
	}

	public void setPropertyName(String name)
	{
		key.setPropertyName(name);
	}

	public String getValueClassName()
	{
		return valueClassName;
	}

	public void setValueClassName(String valueClassName)
	{
		this.valueClassName = valueClassName;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("ManagerProperty [key=").append(key).append(", valueClassName=").append(valueClassName)
				.append(", value=").append(value).append("]");
		return builder.toString();
	}

}
