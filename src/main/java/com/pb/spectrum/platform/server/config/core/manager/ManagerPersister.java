/*
 * Saves single manager bean properties as text rows keyed by manager name and property name, and
 * applies them back to the bean. store turns a value into text, using a Spring property editor for
 * anything but String, then creates or updates the ManagerProperty row and records the value's
 * class name. load queries every row for one manager, rebuilds each text as an instance of the
 * recorded class and sets it on the bean by property name. setEntityManager must be called before
 * start, which registers the entity type, and before load or store.
 */
package com.pb.spectrum.platform.server.config.core.manager;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.api.security.SystemMethod;

import java.beans.PropertyEditor;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Simple class used to persist manager properties to persistent storage.
 */
public class ManagerPersister
{
    private final static Log log = LogFactory.getLog(ManagerPersister.class);
    /**
     * Injected through setEntityManager; start, load and store all dereference it without a null
     * check.
     */
    private EntityManager entityManager;
    /**
     * One registry per persister, used by both conversion directions.
     */
    private PersisterPropertyEditorRegistry propertyEditorRegistry = new PersisterPropertyEditorRegistry();

    public ManagerPersister()
    {
    }
    
    /**
     * @param entityManager the entityManager to set
     */
    public void setEntityManager(EntityManager entityManager)
    {
        this.entityManager = entityManager;
    }
    
    public void start()
    {
        entityManager.registerEntity(ManagerProperty.class);
    }

    /**
     * @param manager The manager instance.
     * @param managerName The name of the manager.
     */
    @SystemMethod
    public void load(Object manager, String managerName) throws ManagerPersistenceException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Loading properties for " + managerName);
        }
        // Rows are applied in the order the query returns them; with no rows the bean is left as
        // it was.
        List<ManagerProperty> properties = getProperties(managerName);
        for (ManagerProperty property : properties)
        {
            try
            {
                String propertyName = property.getPropertyName();
                // A null stored text stays null and is set on the bean as null, without the class
                // name being loaded.
                Object propertyValue = convertFromString(property.getValue(), property.getValueClassName());
                // PropertyUtils goes through the bean's public setter, so the stored property name
                // must match a writable property of the manager.
                PropertyUtils.setProperty(manager, propertyName, propertyValue);
            }
            catch (Exception e)
            {
                // The first failing row ends the loop, and rows applied before it stay set on the
                // bean.
                throw new ManagerPersistenceException(e);
            }
            
        }
    }
    
    @Transactional
    public void store(String managerName, String propertyName, Object value) throws ManagerPersistenceException
    {
        
        String valueAsString;
        try
        {
            // Conversion runs before any lookup, so a value with no editor fails without touching
            // storage.
            valueAsString = convertToString(value);
        }
        catch (Exception e)
        {
            throw new ManagerPersistenceException(e);
        }
        ManagerPropertyKey key = new ManagerPropertyKey(managerName, propertyName);
        // The row is found by the composite key of manager name and property name.
        ManagerProperty existingProperty = entityManager.find(ManagerProperty.class, key);
        if (existingProperty == null)
        {
            if (valueAsString == null)
            {
                // With no instance to take a class from, a new null value is recorded under
                // Object's class name; load never resolves that name because the text is null.
                existingProperty = new ManagerProperty(managerName, propertyName, Object.class.getName(), null);
            }
            else
            {
                // The runtime class is stored rather than the declared property type, e.g. an
                // Integer 5 is saved as text "5" with java.lang.Integer and loads back as an
                // Integer.
                existingProperty = new ManagerProperty(managerName, propertyName, value.getClass().getName(),
                        valueAsString);
            }
            entityManager.persist(existingProperty);
            if (log.isDebugEnabled())
            {
                log.debug("Added persistent property: " + managerName + "." + propertyName + "=" + valueAsString);
            }
        }
        else
        {
            // Setting null on an existing row clears the text but keeps the earlier class name,
            // because the class name is only replaced for a non-null value.
            existingProperty.setValue(valueAsString);
            if(value != null) {
                existingProperty.setValueClassName(value.getClass().getName());
            }
            // The changed row is handed to persist again, just as a new row is.
            entityManager.persist(existingProperty);
            if (log.isDebugEnabled())
            {
                log.debug("Updated persistent property: " + managerName + "." + propertyName + "=" + valueAsString);
            }
        }
    }
    
    private List<ManagerProperty> getProperties(String managerName)
    {
        StatementBuilder sb = entityManager.createStatementBuilder();
        // Matches on the managerName inside the embedded key; the name is bound as a parameter,
        // not written into the statement.
        Select select = sb.select(ManagerProperty.class)
                .where(StatementBuilder.eq("key.managerName", StatementBuilder.bindMarker()));
        select.addParameter(managerName);
        Query<ManagerProperty> query = entityManager.createQuery(select);
        return query.execute().asList();
    }

    private String convertToString(Object value) throws Exception
    {
        // A null value yields null text, which store saves as a null value.
        String text = null;
        if (value != null)
        {
            // Strings pass through as they are, without an editor.
            if (value instanceof String)
            {
                text = (String) value;
            }
            else
            {
                // The editor is chosen by the value's runtime class; a type with no default editor
                // raises an exception that store wraps in ManagerPersistenceException.
                PropertyEditor editor = propertyEditorRegistry.getDefaultEditor(value.getClass());
                if (editor == null)
                {
                    throw new RuntimeException("No property editor for class " + value.getClass());
                }
                synchronized (editor)
                {
                    editor.setValue(value);
                    text = editor.getAsText();
                }
            }
        }
        return text;
    }

    private Object convertFromString(String text, String className) throws Exception
    {
        Object value = null;
        if (text != null)
        {
            // Class.forName throws when the stored class name cannot be loaded, and load wraps
            // that as a ManagerPersistenceException.
            Class valueClass = Class.forName(className);
            // String is final, so only a stored name of java.lang.String takes this branch.
            if (String.class.isAssignableFrom(valueClass))
            {
                value = text;
            }
            else
            {
                PropertyEditor editor = propertyEditorRegistry.getDefaultEditor(valueClass);
                if (editor == null)
                {
                    throw new RuntimeException("No property editor for class " + className);
                }
                // Default editors are shared instances. Holding the lock across setAsText and
                // getValue, as store does across setValue and getAsText, keeps two loads or
                // stores from reading each other's converted value.
                synchronized (editor)
                {
                    editor.setAsText(text);
                    value = editor.getValue();
                }
            }
        }
        return value;
    }

}
