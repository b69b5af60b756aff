package com.pb.spectrum.platform.server.config.core.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * Bean that adds mixin classes to object mapper.
 *
 */
public class JsonMarshallerRegistration
{
    private ObjectMapper objectMapper;
    private Map<Class<?>, Class<?>> mixinClasses;

    /**
     * Default ctor
     */
    public JsonMarshallerRegistration()
    {
    }

    /**
     * Configures the object mapper
     *
     * @param objectMapper the object mapper.
     */
    public void setObjectMapper(ObjectMapper objectMapper)
    {
        this.objectMapper = objectMapper;
    }

    /**
     * Sets the mapping for the mixin.
     *
     * @param mixinClasses map where key is the target class and value is class
     *                     with mixin.
     */
    public void setMixinClasses(Map<Class<?>, Class<?>> mixinClasses)
    {
        this.mixinClasses = mixinClasses;
    }

    /**
     * Starts the bean.
     */
    public void start()
    {
        // With no mixins configured, start does nothing, and objectMapper may then be left unset.
        if(mixinClasses == null)
        {
            return;
        }

        for(Map.Entry<Class<?>, Class<?>> entry : mixinClasses.entrySet())
        {
            // objectMapper must be set before start whenever mixins are configured. Each target
            // class gets the mixin mapped to it.
            objectMapper.addMixIn(entry.getKey(), entry.getValue());
        }
    }
}
