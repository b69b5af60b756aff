package com.pb.spectrum.api.persistence.graph.query;

/**
 * A condition of a graph statement; see {@link Operators}.
 */
public interface Operator {
}
