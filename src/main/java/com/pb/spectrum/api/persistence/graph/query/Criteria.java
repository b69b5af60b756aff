package com.pb.spectrum.api.persistence.graph.query;

public final class Criteria {

    private Criteria() {
    }

    /**
     * Starts a path pattern at a vertex with one of the labels, bound to the alias.
     */
    public static VertexCriteria match(String alias, String... labels) {
        return new VertexCriteria(alias, labels);
    }
}
