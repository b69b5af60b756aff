package com.pb.spectrum.api.persistence.graph.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds graph statements. A builder never changes: each call returns a new one, so a builder can
 * be kept and reused.
 */
public class GraphStatementBuilder {
    private final List<VertexCriteria> matches;
    private final Operator where;
    private final List<Result> with;

    public GraphStatementBuilder() {
        this(Collections.<VertexCriteria>emptyList(), null, null);
    }

    private GraphStatementBuilder(List<VertexCriteria> matches, Operator where, List<Result> with) {
        this.matches = matches;
        this.where = where;
        this.with = with;
    }

    public GraphStatementBuilder match(VertexCriteria... criteria) {
        List<VertexCriteria> all = new ArrayList<>(matches);
        all.addAll(Arrays.asList(criteria));
        return new GraphStatementBuilder(all, where, with);
    }

    public GraphStatementBuilder where(Operator condition) {
        return new GraphStatementBuilder(matches, condition, with);
    }

    public GraphStatementBuilder with(Result... results) {
        return new GraphStatementBuilder(matches, where, Arrays.asList(results));
    }

    public GraphStatement returnValue(Result... results) {
        return new GraphStatement(matches, where, with, GraphStatement.Action.RETURN, results, null, null, null, null, false);
    }

    /**
     * Creates an edge between the vertices bound to the two aliases, unless one with this label
     * already exists.
     */
    public GraphStatement merge(String fromAlias, String label, String toAlias, Property... properties) {
        return new GraphStatement(matches, where, with, GraphStatement.Action.MERGE, null, fromAlias, label, toAlias,
                properties, false);
    }

    /**
     * Deletes what the aliases are bound to; with detach, a vertex's edges go too.
     */
    public GraphStatement delete(boolean detach, Result... results) {
        return new GraphStatement(matches, where, with, GraphStatement.Action.DELETE, results, null, null, null, null, detach);
    }
}
