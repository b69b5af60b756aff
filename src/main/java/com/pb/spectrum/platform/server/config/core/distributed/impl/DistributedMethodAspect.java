package com.pb.spectrum.platform.server.config.core.distributed.impl;

import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedSynchronizationEvent;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedSynchronizationManager;
import com.pb.spectrum.platform.server.config.core.platform.PlatformConfigurationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.Lifecycle;

/**
 *         Aspect that controls the distribution of methods across all servers.
 */
@Aspect
public class DistributedMethodAspect implements ApplicationContextAware, Lifecycle {
    private static final Log log = LogFactory.getLog(DistributedMethodAspect.class);

    private ApplicationContext appContext;
    private DistributedSynchronizationManager invoker;
    private PlatformConfigurationManager platformConfigurationManager;

    /**
     * Starts false, so returns from distributed methods are not sent to other servers until
     * start() has run.
     */
    private boolean started = false;

    /**
     * Setter used to store in the application's context from spring
     *
     * @param applicationContext to use
     * @throws org.springframework.beans.BeansException
     *          if an error occurs while setting the context
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        appContext = applicationContext;
    }

    /**
     * Sets the manager that distributes the method invocations
     *
     * @param invoker to use
     */
    public void setInvoker(DistributedSynchronizationManager invoker) {
        this.invoker = invoker;
    }

    public void setPlatformConfigurationManager(PlatformConfigurationManager configMgr) {
        platformConfigurationManager = configMgr;
    }

    /**
     * Starts this lifecycle instance
     */
    @Override
    public void start() {
        started = true;
    }

    /**
     * Stops this lifecycle instance
     */
    @Override
    public void stop() {
        started = false;
    }

    /**
     * Returns the current status of the lifecycle
     *
     * @return true if it is still running, false if not
     */
    @Override
    public boolean isRunning() {
        return started;
    }

    /**
     * @param jp the join point that represents when an exception was thrown.
     */
    @AfterThrowing("executeDistributedMethod() && !cflow(executeDistributedInvoke())")
    public void afterThrowingExecuteDistributedMethod(JoinPoint jp) {
        log.error("Unable to invoke distributed method");
    }

    /**
     * Distributes the invocation of a distributed method to the other servers
     *
     * @param jp the join point of the distributed method that returned
     * @throws Throwable if an error occurs during synchronization
     */
    @AfterReturning("executeDistributedMethod() && !cflow(executeDistributedInvoke())")
    public void afterReturningExecuteDistributedMethod(JoinPoint jp) throws Throwable {
        // The pointcut's cflow exclusion skips executions inside
        // DistributedSynchronizationManagerImpl.invoke. This way a method replayed from a received
        // event is not distributed again and does not bounce between servers.
        if (!isRunning()) {
            return;
        }
        try {
            if (log.isDebugEnabled()) {
                log.debug("Calling method " + jp.getSignature());
            }
            // The event carries a bean name rather than the object, so the target's class must
            // match exactly one bean. Zero or several matches throw here, before anything is sent.
            String[] names = appContext.getBeanNamesForType(jp.getTarget().getClass());
            if (names.length == 0) {
                throw new IllegalArgumentException("Unable to find bean of type " + jp.getTarget().getClass());
            } else if (names.length > 1) {
                throw new IllegalArgumentException("More than one bean found for type " + jp.getTarget().getClass());
            }
            MethodSignature methodSignature = (MethodSignature) jp.getSignature();
            String beanName = names[0];
            String methodName = methodSignature.getName();
            // The declared parameter types are used, not the runtime classes of the arguments.
            // This lets the receiver's getMethod find the same signature even when an argument is
            // a subclass or null.
            List<Class<?>> paramTypes = getParamTypes(methodSignature.getMethod().getParameterTypes());
            // Throws if any non-null argument is not Serializable, so no event is sent with values
            // that cannot be transferred.
            List<Serializable> params = getParams(jp.getArgs());

            if (log.isDebugEnabled()) {
                log.debug("invoking distributed bean=" + beanName + ", method=" + methodName);
                log.debug("Param Classes");
                for (Class clazz : paramTypes) {
                    log.info("  " + clazz);
                }
                log.debug("Params");
                for (Object param : params) {
                    log.debug("  " + param);
                }
            }

            DistributedSynchronizationEvent event = new DistributedSynchronizationEvent();
            // The sender's identifier lets each server recognise and skip its own events in
            // DistributedSynchronizationManagerImpl.invoke.
            event.setCallerId(getAgentRuntimeIdentifierSystemMethod());
            event.setBeanName(beanName);
            event.setMethodName(methodName);
            event.setParamTypes(paramTypes);
            event.setValues(params);
            // Runs only after the local method has returned normally. A failure here still reaches
            // the caller even though the local change has already happened.
            invoker.invoke(event);
        } catch (Exception e) {
            log.error("Error invoking distributed method", e);
            // Rethrows the original exception unchanged after logging, so callers see its real
            // type.
            throw e;
        }
    }

    /**
     * Gets the AgentRuntimeIdentifier as string
     *
     * @return the AgentRuntimeIdentifier as string
     */
    @SystemMethod
    private String getAgentRuntimeIdentifierSystemMethod() {
        return platformConfigurationManager.getAgentRuntimeIdentifier().toString();
    }

    /**
     * Retrieves the parameter types of the invoking method that is distributed across the system
     *
     * @param types of the parameters of the invoking method
     * @return the parameter types as a list
     */
    private List<Class<?>> getParamTypes(Class[] types) {
        // A null array gives an empty list, which matches a no-argument method on the receiving
        // side.
        List<Class<?>> paramTypes = new ArrayList<Class<?>>();
        if (types != null) {
            for (Class clazz : types) {
                paramTypes.add(clazz);
            }
        }
        return paramTypes;
    }

    /**
     * Retrieves the objects that to be invoked by the distributed method
     *
     * @param args of the objects
     * @return the objects that need to be used in the method to be invoked
     */
    private List<Serializable> getParams(Object[] args) {
        List<Serializable> params = new ArrayList<Serializable>();
        if (args != null) {
            for (Object arg : args) {
                // Null arguments are kept as null entries so the values stay aligned by position
                // with the parameter types.
                if (arg != null && !(arg instanceof Serializable)) {
                    throw new IllegalArgumentException("Value not serializable: " + arg);
                }
                params.add((Serializable) arg);
            }
        }
        return params;
    }

    /**
     * Pointcut that refers to all methods declared with a DistributedMethod annotation
     */
    @Pointcut("execution(@com.pb.spectrum.platform.server.config.core.distributed.DistributedMethod * *.*(..))")
    public void executeDistributedMethod() {
    }

    /**
     * Pointcut that refers to the method that invokes a synchronization of an entity
     */
    @Pointcut("execution(void com.pb.spectrum.platform.server.config.core.distributed.impl.DistributedSynchronizationManagerImpl.invoke(com.pb.spectrum.platform.server.config.core.distributed.DistributedSynchronizationEvent))")
    public void executeDistributedInvoke() {
    }
}
