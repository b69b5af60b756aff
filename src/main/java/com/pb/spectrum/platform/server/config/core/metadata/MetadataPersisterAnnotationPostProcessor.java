/*
 * Spring post-processor that ties beans implementing MetadataPersister to the platform metadata
 * configuration provider for as long as the bean lives. After a bean is initialized, if its class
 * carries the EntityMetadataPersister annotation, the bean is registered with the provider. Just
 * before the bean is destroyed, the same check leads to unregistering it by the annotation's
 * entity class and entity name. Beans lacking either the interface or the annotation pass through
 * untouched. The provider must be injected before the container starts post-processing beans.
 */
package com.pb.spectrum.platform.server.config.core.metadata;

import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.platform.server.config.api.metadata.PlatformMetadataConfigurationProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

/**
 * This class registers {@link com.pb.spectrum.api.metadata.MetadataPersister} beans, declared
 * using {@link com.pb.spectrum.api.metadata.EntityMetadataPersister} annotation.
 */
public class MetadataPersisterAnnotationPostProcessor implements DestructionAwareBeanPostProcessor {

    private static final Logger logger = LoggerFactory.getLogger(MetadataPersisterAnnotationPostProcessor.class);
    
    private PlatformMetadataConfigurationProvider platformMetadataConfigurationProvider;
    
    public void setPlatformMetadataConfigurationProvider(PlatformMetadataConfigurationProvider platformMetadataConfigurationProvider) {
        this.platformMetadataConfigurationProvider = platformMetadataConfigurationProvider;
    }
    
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // Registration waits until after initialization, so nothing happens at this stage.
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof MetadataPersister) {
            // The annotation is read from the bean's runtime class, so annotating only an
            // implemented interface is not enough.
            EntityMetadataPersister entityMetadataPersister = bean.getClass().getAnnotation(EntityMetadataPersister.class);
            if (entityMetadataPersister != null) {
                logger.info("Registering metadata persister: {} - {}", entityMetadataPersister.entityName(), entityMetadataPersister.entityClass());
                // Registration passes the bean itself, while unregistration passes only the
                // annotation's entity class and name, so both steps rely on the same annotation
                // values.
                platformMetadataConfigurationProvider.registerMetadataPersister((MetadataPersister)bean);
            }
        }
        
        // The original bean is returned in every case, so this processor never replaces a bean.
        return bean;
    }
    
    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
        if (bean instanceof MetadataPersister) {
            // Destruction repeats the checks made at registration, so only beans that passed them
            // are unregistered.
            EntityMetadataPersister entityMetadataPersister = bean.getClass().getAnnotation(EntityMetadataPersister.class);
            if (entityMetadataPersister != null) {
                logger.info("Unregistering metadata persister: {} - {}", entityMetadataPersister.entityName(), entityMetadataPersister.entityClass());
                platformMetadataConfigurationProvider.unregisterMetadataPersister(entityMetadataPersister.entityClass(), entityMetadataPersister.entityName());
            }
        }
    }

}
