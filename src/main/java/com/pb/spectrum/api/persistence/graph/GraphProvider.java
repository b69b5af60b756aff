/*
 * Gives access to the graph and to the builders of statements that run against it.
 */
package com.pb.spectrum.api.persistence.graph;

import com.pb.spectrum.api.persistence.graph.query.GraphStatementBuilder;

public interface GraphProvider {
    Graph getGraph();

    /**
     * @return an empty builder
     */
    GraphStatementBuilder getGraphStatementBuilder();
}
