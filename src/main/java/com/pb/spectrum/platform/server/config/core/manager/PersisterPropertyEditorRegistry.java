/*
 * Spring editor registry that turns on its default editors when constructed, giving the persister
 * a text converter for common value types.
 */
package com.pb.spectrum.platform.server.config.core.manager;

import java.beans.PropertyEditor;

import org.springframework.beans.PropertyEditorRegistrySupport;

/**
 * getDefaultEditor returns null for a type with no default editor, and both persister conversions
 * check for that.
 */
public class PersisterPropertyEditorRegistry  extends PropertyEditorRegistrySupport
{
    public PersisterPropertyEditorRegistry()
    {
        this.registerDefaultEditors();
    }
    
    @Override
    public PropertyEditor getDefaultEditor(Class forClass)
    {
        return super.getDefaultEditor(forClass);
    }
}
