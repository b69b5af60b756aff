/*
 * A mutable graph vertex pairing an arbitrary target with a satisfied flag. The flag starts false.
 * Targets can be replaced after construction, so a placeholder node created with no target can
 * later take one.
 */
package com.pb.spectrum.platform.server.config.core.deploy.dataflow;

public class StageNode {

    /**
     * In the import controller this is an ImportedDataflow, a StageMetadata, or null for a
     * placeholder.
     */
    private Object target;

    /**
     * Defaults to false, so a new node counts as unsatisfied until setDependencySatisfied(true) is
     * called.
     */
    private boolean dependencySatisfied;

    public StageNode() {
        // empty
    }

    public StageNode(Object target) {
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public boolean isDependencySatisfied() {
        return dependencySatisfied;
    }

    public void setDependencySatisfied(boolean dependencySatisfied) {
        this.dependencySatisfied = dependencySatisfied;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("StageNode [target=");
        builder.append(target);
        builder.append(", dependencySatisfied=");
        builder.append(dependencySatisfied);
        builder.append("]");
        return builder.toString();
    }   
}
