package com.pb.spectrum.api.persistence.graph.query;

/**
 * An alias carried on or returned by a graph statement.
 */
public class Result {
    private final String alias;

    Result(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
