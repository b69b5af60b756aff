/*
 * Creates Result aliases for statements, because Result's constructor is package-private.
 */
package com.pb.spectrum.api.persistence.graph.query;

public final class Results {

    private Results() {
    }

    public static Result alias(String alias) {
        return new Result(alias);
    }
}
