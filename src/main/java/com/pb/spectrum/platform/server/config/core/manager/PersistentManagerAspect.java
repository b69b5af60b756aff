package com.pb.spectrum.platform.server.config.core.manager;

import com.g1.dcg.manager.PersistentManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.DeclareMixin;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * Aspect that marks management classes and attributes for persistence.
 * 
 */
@Aspect
public class PersistentManagerAspect
{
    private static final String PERSISTENT_MANAGER_CLASS = "com.g1.dcg.manager.PersistentManager";
    private Log log = LogFactory.getLog(getClass());
    
    /**
     * Static so that the static loadManager, called from each mixin instance, can reach the
     * persister injected into the aspect bean.
     */
    private static ManagerPersister persister;

    
    public static interface LazyLoadManager
    {
        public void load() throws ManagerPersistenceException;
    }
    
    public static class LazyLoadManagerImpl implements LazyLoadManager
    {
        private Object manager;
        private boolean loaded;

        LazyLoadManagerImpl(Object manager)
        {
            this.manager = manager;
        }
        
        @Override
        public synchronized void load() throws ManagerPersistenceException
        {
            // The flag is set before loading. Persisted setters called during the load therefore
            // re-enter on the same thread, find it true and return instead of recursing; other
            // threads wait on the monitor until the load is done.
            if (!loaded)
            {
                synchronized(this)
                {
                    if (!loaded)
                    {
                        loaded = true;
                        try
                        {
                            PersistentManagerAspect.loadManager(manager);
                        }
                        catch (RuntimeException e)
                        {
                            // On failure the flag is reset so the next access tries again. The
                            // exception is rethrown, so the caller does not carry on with the
                            // unloaded values.
                            loaded = false;
                            throw e;
                        }
                        catch (ManagerPersistenceException e)
                        {
                            loaded = false;
                            throw e;
                        }
                    }
                }
            }
        }
    }

    /**
     * Injects the ManagerPersister.
     */
    public void setPersister(ManagerPersister persister)
    {
        // Setting it through any aspect instance replaces the persister for all managers.
        PersistentManagerAspect.persister = persister;
    }

    /*
     * This declares that any beans annotated with @PersistentManager will implement the LazyLoadManager interface.
     */
    @DeclareMixin("@com.g1.dcg.manager.PersistentManager *")
    public static LazyLoadManager createLazyLoadManager(Object manager)
    {
        return new LazyLoadManagerImpl(manager);
    }

    /**
     * Loads first so stored values cannot later overwrite the value being set. The setter then
     * runs with its original arguments, and the result is stored under the manager's persist name.
     */
    @Around("setPersistedAttribute(manager, newValue)")
    public void executeSetPersistedAttribute(Object manager, Object newValue, ProceedingJoinPoint jp)
            throws Throwable
    {
        LazyLoadManager lazyLoadMgr = (LazyLoadManager) manager;
        lazyLoadMgr.load();
        // Storing happens only if the setter returns normally. A throwing setter leaves storage
        // unchanged.
        jp.proceed(new Object[] { manager, newValue });
        PersistentManager pm = manager.getClass().getAnnotation(PersistentManager.class);
        if (pm == null)
        {
            throw new IllegalArgumentException(manager + " does not have the @PersistentManager defined for it");
        }
        String persistName = pm.persistName().isEmpty() ? manager.getClass().getName() : pm.persistName();
        // Derived from the setter name, for example setMaxThreads gives "maxThreads".
        String fieldName = this.getAttributeName((MethodSignature) jp.getSignature());
        if (log.isDebugEnabled())
        {
            log.debug("Setting attribute " + persistName + "." + fieldName + "=" + newValue);
        }
        try
        {
            persister.store(persistName, fieldName, newValue);
        }
        catch (ManagerPersistenceException e)
        {
            // Raised after the setter has already changed the in-memory value.
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads before any persisted getter or is-method runs, so it returns the stored value.
     */
    @Before("getPersistedAttribute(manager)")
    public void beforeGetPersistedAttribute(Object manager) throws ManagerPersistenceException
    {
        LazyLoadManager lazyLoadManager = (LazyLoadManager) manager;
        lazyLoadManager.load();
    }

    private String getAttributeName(MethodSignature signature)
    {
        // Only the set advice calls this, so the set branch is the one taken.
        String signatureName = signature.getName();
        String fieldName;
        if (signatureName.startsWith("set"))
        {
            fieldName = signatureName.substring("set".length());
        }
        else
        {
            fieldName = signatureName.substring("get".length());
        }
        if (fieldName != null && fieldName.length() > 0)
        {
            // Lowercases only the first character. A bare "set" leaves an empty name.
            fieldName = fieldName.substring(0, 1).toLowerCase() + fieldName.substring(1);
        }
        return fieldName;
    }

    /**
     * Pointcut for when an attribute is set on a persistent bean.
     * Only used when calling the method directly - not from the platform invoke method when it is set during initialization.
     */
    @Pointcut("execution(@com.g1.dcg.manager.PersistentAttribute * *.set*(*)) && " +
    		"!cflow(executeDistributedInvoke()) && " +
    		"target(manager) && " +
    		"args(newValue)")
    public void setPersistedAttribute(Object manager, Object newValue)
    {
    }

    /**
     * Pointcut for when an attribute is retrieved from a persistent bean.
     */
    @Pointcut("(execution(@com.g1.dcg.manager.PersistentAttribute * *.get*()) ||"
            + "execution(@com.g1.dcg.manager.PersistentAttribute * *.is*())) && " + "target(manager)")
    public void getPersistedAttribute(Object manager)
    {
    }

    /**
     * Pointcut for the class of a persistent bean.
     */
    @Pointcut("@within(com.g1.dcg.manager.PersistentManager)")
    public void persistentManager()
    {
    }
    
    /**
     * Pointcut for the remote invoke method on the distributed synchronization manager interface.
     */
    @Pointcut("execution(void com.pb.spectrum.platform.server.config.core.distributed.impl.DistributedSynchronizationManagerImpl.invoke(com.pb.spectrum.platform.server.config.core.distributed.DistributedSynchronizationEvent))")
    public void executeDistributedInvoke() {}
    
    private static void loadManager(Object mgr) throws ManagerPersistenceException
    {
        // The persist name in the annotation is the managerName key under which the properties are
        // stored.
        PersistentManager pm = mgr.getClass().getAnnotation(PersistentManager.class);
        if (pm == null)
        {
            throw new IllegalArgumentException(mgr + " does not have the @PersistentManager defined for it");
        }
        String persistName = pm.persistName().isEmpty() ? mgr.getClass().getName() : pm.persistName();
        persister.load(mgr, persistName);
    }


}
