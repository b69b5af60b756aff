package com.pb.spectrum.platform.server.config.core.deploy.dataflow;

/**
 * An edge of the import graph: the source node needs the stage of the given name, whose node is
 * the target (null while unknown). Equality is identity: edges change while held in a set.
 */
public class Dependency {

    private String name;
    private Object source;
    private Object target;

    public Dependency(String name, Object source, Object target) {
        this.name = name;
        this.source = source;
        this.target = target;
    }

    public String getName() {
        return name;
    }

    public Object getSource() {
        return source;
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }
}
