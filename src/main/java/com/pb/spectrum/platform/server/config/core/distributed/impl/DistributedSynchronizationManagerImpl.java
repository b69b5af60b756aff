package com.pb.spectrum.platform.server.config.core.distributed.impl;

import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedSynchronizationEvent;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedSynchronizationException;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedSynchronizationManager;
import com.pb.spectrum.platform.server.config.core.platform.PlatformConfigurationManager;

import com.pb.spectrum.platform.server.config.core.distributed.DistributedMethod;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotationUtils;

/**
 *         Default implementation of the {@link DistributedSynchronizationManager}. Invokes the described method on
 *         the matching bean of the local application context.
 */
public class DistributedSynchronizationManagerImpl implements DistributedSynchronizationManager, ApplicationContextAware {
    private static final Log log = LogFactory.getLog(DistributedSynchronizationManagerImpl.class);

    /**
     * Set only by start(). invoke dereferences it, so start() must run before any event arrives.
     */
    private String callerId;
    private ApplicationContext applicationContext;
    private PlatformConfigurationManager platformConfigurationManager;

    /**
     * Sets the configuration used by this manager
     *
     * @param platformConfigurationManager to use
     */
    public void setPlatformConfigurationManager(PlatformConfigurationManager platformConfigurationManager) {
        this.platformConfigurationManager = platformConfigurationManager;
    }

    /**
     * Setter the set the context of this manager
     *
     * @param applicationContext application context
     * @throws org.springframework.beans.BeansException
     *          if an error occurs while setting the context
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Sets the Caller ID using the agentRuntimeIdentifier
     */
    @SystemMethod
    public void start() {
        callerId = platformConfigurationManager.getAgentRuntimeIdentifier().toString();
    }

    /**
     * Invokes the method described by the event on the local bean
     *
     * @param event to invoke its update
     * @throws DistributedSynchronizationException if an error occurs while invoking the method
     */
    @Override
    public void invoke(DistributedSynchronizationEvent event) throws DistributedSynchronizationException {
        // The originating server already ran the method locally before distributing it, so running
        // it again here would apply the change twice.
        if (callerId.equals(event.getCallerId())) {
            log.debug("Ignoring message since this server was the caller");
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Received DistributedSynchronizationEvent: " + event);
        }

        if (log.isDebugEnabled()) {
            log.debug("Finding bean in application context; " + event.getBeanName());
        }
        if (!applicationContext.containsBean(event.getBeanName())) {
            throw new DistributedSynchronizationException("Unable to find bean: " + event.getBeanName());
        }
        Object bean = applicationContext.getBean(event.getBeanName());
        try {
            Class<?> beanClass = bean.getClass();
            // getMethod finds only public methods and needs the exact declared parameter types
            // sent by the caller. A NoSuchMethodException is wrapped below.
            Method method = beanClass.getMethod(event.getMethodName(), event.getParamTypes().toArray(new Class[event.getParamTypes().size()]));
            // Only methods carrying @DistributedMethod may run, so an event cannot call any other
            // public method on the bean. findAnnotation also finds the annotation when it is
            // declared on an interface or superclass method.
            if (AnnotationUtils.findAnnotation(method, DistributedMethod.class) == null) {
                throw new DistributedSynchronizationException("Method is not a distributed method: " + method);
            }
            if (log.isDebugEnabled()) {
                log.debug("Found bean method: " + method);
            }
            if (log.isDebugEnabled()) {
                log.debug("Invoking method on bean: " + event);
            }
            Object[] params = event.getValues().toArray(new Object[event.getValues().size()]);
            // This call happens within invoke, so the aspect's cflow exclusion keeps it from being
            // distributed again.
            method.invoke(bean, params);
            if (log.isDebugEnabled()) {
                log.debug("Invoked method on bean: " + event);
            }
        } catch (DistributedSynchronizationException e) {
            // Rethrown as is so it is not wrapped a second time by the general handler below.
            throw e;
        } catch (Exception e) {
            // Reflection failures, including exceptions thrown by the invoked method itself, are
            // wrapped in the synchronization exception.
            throw new DistributedSynchronizationException(e);
        }
    }
}
