// Stands in for the runtime's local bean invoker (InvokerRuntimeProvider): calls a named bean of
// this server's Spring context by reflection, only a public method of one of its configuration
// manager or provider interfaces (com.pb.spectrum.platform.server.config..., *ConfigurationManager
// or *ConfigurationProvider); any other bean or method is refused with NoSuchMethodException.
package com.pb.spectrum.platform.server.stubs.runtime;

import com.pb.spectrum.platform.server.runtime.api.invoker.InvokerRuntimeProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.util.ClassUtils;
import org.springframework.util.MethodInvoker;

public class ContextBeanInvoker implements InvokerRuntimeProvider, BeanFactoryAware {
    private BeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public Object invoke(String beanName, String method, Object... args)
        throws NoSuchMethodException, IllegalAccessException {
        MethodInvoker invoker = new MethodInvoker();
        invoker.setTargetObject(beanFactory.getBean(beanName));
        invoker.setTargetMethod(method);
        invoker.setArguments(args);
        try {
            invoker.prepare();
            Method prepared = invoker.getPreparedMethod();
            for (Class<?> type : ClassUtils.getAllInterfacesForClassAsSet(invoker.getTargetClass())) {
                if (type.getName().matches("com\\.pb\\.spectrum\\.platform\\.server\\.config\\..*Configuration(Manager|Provider)")
                    && ClassUtils.hasMethod(type, prepared.getName(), prepared.getParameterTypes())) {
                    return invoker.invoke();
                }
            }
            throw new NoSuchMethodException(beanName + "." + method);
        } catch (ClassNotFoundException e) {
            throw new NoSuchMethodException(e.getMessage());
        } catch (InvocationTargetException e) {
            Throwable target = e.getTargetException();
            if (target instanceof RuntimeException) {
                throw (RuntimeException) target;
            }
            if (target instanceof Error) {
                throw (Error) target;
            }
            throw new UndeclaredThrowableException(target);
        }
    }
}
