/*
 * Checked exception thrown by the manager persister when a property cannot be converted, applied
 * or stored; each constructor passes its arguments straight to Exception.
 */
package com.pb.spectrum.platform.server.config.core.manager;

public class ManagerPersistenceException extends Exception
{

    public ManagerPersistenceException()
    {
        super();
    }

    public ManagerPersistenceException(String message)
    {
        super(message);
    }

    public ManagerPersistenceException(Throwable nestedThrowable)
    {
        super(nestedThrowable);
    }

    public ManagerPersistenceException(String message, Throwable nestedThrowable)
    {
        super(message, nestedThrowable);
    }

}
