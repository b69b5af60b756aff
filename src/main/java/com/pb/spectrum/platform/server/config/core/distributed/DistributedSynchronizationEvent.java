/*
 * Carries one method call for sending to other servers as a mutable Serializable bean filled by
 * its setters. The lists are stored and returned as given, not copied. For Java serialization to
 * succeed, the list objects themselves must be serializable as well as their elements; each Class
 * object is serializable, and every value is typed as Serializable.
 */
package com.pb.spectrum.platform.server.config.core.distributed;

import java.io.Serializable;
import java.util.List;

/**
 * A call of a distributed method, sent to the other servers: the calling server, the bean, the
 * method with its declared parameter types, and the argument values.
 */
public class DistributedSynchronizationEvent implements Serializable {
    private String callerId;
    private String beanName;
    private String methodName;
    private List<Class<?>> paramTypes;
    private List<Serializable> values;

    public String getCallerId() {
        return callerId;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    public String getBeanName() {
        return beanName;
    }

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public List<Class<?>> getParamTypes() {
        return paramTypes;
    }

    public void setParamTypes(List<Class<?>> paramTypes) {
        this.paramTypes = paramTypes;
    }

    public List<Serializable> getValues() {
        return values;
    }

    public void setValues(List<Serializable> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        // Includes the argument values, so any log line showing an event also shows the data
        // passed to the method.
        return "DistributedSynchronizationEvent [callerId=" + callerId + ", beanName=" + beanName
                + ", methodName=" + methodName + ", paramTypes=" + paramTypes + ", values=" + values + "]";
    }
}
