package com.g1.dcg.server.spring;

/**
 * Calls a method of a bean, named as in the Spring context.
 */
public interface BeanInvoker {
    Object invoke(String beanName, String method, Object... args)
        throws NoSuchMethodException, IllegalAccessException;
}
