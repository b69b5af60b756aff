package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.graph.Direction;

/**
 * Keeps labelled edges between entities (and vertices addressed by label and field).
 */
public interface RelationshipManager {
    void relate(Object from, String label, Object to, RelationshipProperty... properties);

    /**
     * Relates an entity to the vertices with the given label whose field has the given value.
     */
    void relate(Object from, String label, String toVertexLabel, String toField, Object toValue);

    void unrelate(Object from, String label, Object to);

    void unrelate(Object entity, String label, Direction direction);

    /**
     * Removes the edges with the given label on the vertices with the given label whose field has
     * the given value, in either direction.
     */
    void unrelate(String vertexLabel, String field, Object value, String label);
}
