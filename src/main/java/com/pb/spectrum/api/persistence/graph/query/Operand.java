package com.pb.spectrum.api.persistence.graph.query;

/**
 * An alias used in a condition.
 */
public class Operand {
    private final String alias;

    Operand(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
