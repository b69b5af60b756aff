/*
 * Holds the fixed description of one graph statement, as GraphStatementBuilder produces it and a
 * Graph executes it: match patterns, an optional condition, the aliases carried on, and one action
 * with its arguments. Which arguments are filled depends on the action as the builder calls it.
 * RETURN and DELETE fill results, and MERGE fills the endpoints, label and properties. Only DELETE
 * passes a detach that can be true.
 */
package com.pb.spectrum.api.persistence.graph.query;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A built graph statement: match patterns, an optional condition, the aliases carried on, and one
 * action (return, merge an edge, or delete).
 */
public class GraphStatement {

    public enum Action {
        RETURN, MERGE, DELETE
    }

    private final List<VertexCriteria> matches;
    private final Operator where;
    private final List<Result> with;
    private final Action action;
    private final List<Result> results;
    private final String mergeFrom;
    private final String mergeLabel;
    private final String mergeTo;
    private final List<Property> mergeProperties;
    private final boolean detach;

    GraphStatement(List<VertexCriteria> matches, Operator where, List<Result> with, Action action,
            Result[] results, String mergeFrom, String mergeLabel, String mergeTo, Property[] mergeProperties,
            boolean detach) {
        // Matches is wrapped read-only. Each builder call creates a new list, so builder calls
        // made afterwards never reach a statement already built.
        this.matches = Collections.unmodifiableList(matches);
        this.where = where;
        // Unlike matches, with is stored as given, so a null stays null and means every alias is
        // kept.
        this.with = with;
        this.action = action;
        // A null array becomes an empty list, so getResults never returns null. Arrays.asList
        // wraps the array rather than copying it, so later writes to the array show through.
        this.results = results == null ? Collections.<Result>emptyList() : Arrays.asList(results);
        this.mergeFrom = mergeFrom;
        this.mergeLabel = mergeLabel;
        this.mergeTo = mergeTo;
        // The same null handling as results applies, so a MERGE without properties yields an empty
        // list.
        this.mergeProperties = mergeProperties == null ? Collections.<Property>emptyList() : Arrays.asList(mergeProperties);
        this.detach = detach;
    }

    public List<VertexCriteria> getMatches() {
        return matches;
    }

    public Operator getWhere() {
        return where;
    }

    /**
     * @return the aliases kept after matching, or null to keep all
     */
    public List<Result> getWith() {
        return with;
    }

    public Action getAction() {
        return action;
    }

    /**
     * @return the aliases returned or deleted
     */
    public List<Result> getResults() {
        return results;
    }

    public String getMergeFrom() {
        return mergeFrom;
    }

    public String getMergeLabel() {
        return mergeLabel;
    }

    public String getMergeTo() {
        return mergeTo;
    }

    public List<Property> getMergeProperties() {
        return mergeProperties;
    }

    public boolean isDetach() {
        return detach;
    }
}
