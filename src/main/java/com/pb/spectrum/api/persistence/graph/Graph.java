/*
 * Runs a built graph statement and returns its rows, or removes a single edge.
 */
package com.pb.spectrum.api.persistence.graph;

import com.pb.spectrum.api.persistence.graph.query.GraphResult;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;

public interface Graph {
    GraphResult execute(GraphStatement statement);

    void remove(Edge edge);
}
