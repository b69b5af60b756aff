/*
 * Builds one path pattern through chained calls on a single mutable object. Criteria.match creates
 * it with the first vertex, relatesTo and vertex append edges and vertices, and vertexProperties
 * adds conditions to whichever vertex was appended last. The calls are not checked to alternate,
 * so the caller must keep each edge between the vertex added before it and the one added after it.
 */
package com.pb.spectrum.api.persistence.graph.query;

import com.pb.spectrum.api.persistence.graph.Direction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A path pattern: vertex, then any number of (edge, vertex) steps. Edge i joins vertex i and
 * vertex i + 1; its direction is seen from vertex i.
 */
public class VertexCriteria {
    private final List<VertexPattern> vertices = new ArrayList<>();
    private final List<EdgePattern> edges = new ArrayList<>();

    VertexCriteria(String alias, String[] labels) {
        vertices.add(new VertexPattern(alias, labels));
    }

    /**
     * Adds conditions to the last vertex of the path.
     */
    public VertexCriteria vertexProperties(Property... properties) {
        // Properties go to the vertex added most recently. For example,
        // match("a").relatesTo(OUTGOING, "e").vertexProperties(p) puts p on a, not on the far
        // vertex, because the far vertex has not been added yet.
        vertices.get(vertices.size() - 1).properties.addAll(Arrays.asList(properties));
        return this;
    }

    public VertexCriteria relatesTo(Direction direction, String edgeAlias, String... edgeLabels) {
        // Appends edge number edges.size(). A following vertex call supplies its far end, and the
        // direction is read from the vertex before it.
        edges.add(new EdgePattern(direction, edgeAlias, edgeLabels));
        return this;
    }

    public VertexCriteria vertex(String alias, String... labels) {
        vertices.add(new VertexPattern(alias, labels));
        return this;
    }

    public List<VertexPattern> getVertices() {
        // The view is read-only but live, so later chained calls on this object show through it.
        return Collections.unmodifiableList(vertices);
    }

    public List<EdgePattern> getEdges() {
        return Collections.unmodifiableList(edges);
    }

    public static final class VertexPattern {
        private final String alias;
        private final List<String> labels;
        private final List<Property> properties = new ArrayList<>();

        VertexPattern(String alias, String[] labels) {
            this.alias = alias;
            // Keeps the order of the varargs labels; a call with no labels gives an empty list.
            this.labels = Arrays.asList(labels);
        }

        public String getAlias() {
            return alias;
        }

        public List<String> getLabels() {
            return labels;
        }

        public List<Property> getProperties() {
            // Returns the pattern's own mutable list, the same list that vertexProperties appends
            // to.
            return properties;
        }
    }

    public static final class EdgePattern {
        private final Direction direction;
        private final String alias;
        private final List<String> labels;

        EdgePattern(Direction direction, String alias, String[] labels) {
            this.direction = direction;
            this.alias = alias;
            this.labels = Arrays.asList(labels);
        }

        public Direction getDirection() {
            return direction;
        }

        public String getAlias() {
            return alias;
        }

        public List<String> getLabels() {
            return labels;
        }
    }
}
