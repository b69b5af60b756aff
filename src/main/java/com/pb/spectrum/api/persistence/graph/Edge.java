package com.pb.spectrum.api.persistence.graph;

/**
 * A labelled edge of the graph, as returned by a graph query.
 */
public interface Edge {
}
