// Stand-in for the platform's database: runs graph statements over the vertices and edges of the
// in-memory store.
package com.pb.spectrum.platform.server.stubs.store;

import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.query.GraphResult;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.query.Operator;
import com.pb.spectrum.api.persistence.graph.query.Operators;
import com.pb.spectrum.api.persistence.graph.query.Property;
import com.pb.spectrum.api.persistence.graph.query.Result;
import com.pb.spectrum.api.persistence.graph.query.VertexCriteria;
import com.pb.spectrum.api.persistence.graph.query.VertexCriteria.EdgePattern;
import com.pb.spectrum.api.persistence.graph.query.VertexCriteria.VertexPattern;
import com.pb.spectrum.platform.server.stubs.store.InMemoryStore.StoreEdge;
import com.pb.spectrum.platform.server.stubs.store.InMemoryStore.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Evaluates a statement over rows of alias bindings while holding the store's lock. Each match
 * pattern extends every row, first by scanning all vertices and then by recursively following edge
 * patterns. The where clause then keeps only the rows that pass the operator test, and the with
 * clause projects them. Finally, the action returns the rows with vertices converted through the
 * store, relates the bound pairs of vertices, or deletes the bound edges and vertices.
 */
class StoreGraph implements Graph {
    private final InMemoryStore store;

    StoreGraph(InMemoryStore store) {
        this.store = store;
    }

    @Override
    public GraphResult execute(GraphStatement statement) {
        synchronized (store) {
            List<Map<String, Object>> rows = Collections.singletonList(Collections.<String, Object>emptyMap());
            for (VertexCriteria criteria : statement.getMatches()) {
                rows = match(rows, criteria);
            }
            if (statement.getWhere() != null) {
                List<Map<String, Object>> kept = new ArrayList<>();
                for (Map<String, Object> row : rows) {
                    if (test(row, statement.getWhere())) {
                        kept.add(row);
                    }
                }
                rows = kept;
            }
            if (statement.getWith() != null) {
                rows = project(rows, statement.getWith());
            }
            switch (statement.getAction()) {
            case RETURN:
                List<Map<String, Object>> result = new ArrayList<>();
                for (Map<String, Object> row : project(rows, statement.getResults())) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (Map.Entry<String, Object> e : row.entrySet()) {
                        Object v = e.getValue();
                        values.put(e.getKey(), v instanceof Vertex ? store.valueOf((Vertex) v) : v);
                    }
                    result.add(values);
                }
                return new GraphResult(result);
            case MERGE:
                Map<String, Object> properties = new LinkedHashMap<>();
                for (Property p : statement.getMergeProperties()) {
                    properties.put(p.getName(), p.getValue());
                }
                for (Map<String, Object> row : rows) {
                    Object from = row.get(statement.getMergeFrom());
                    Object to = row.get(statement.getMergeTo());
                    if (from instanceof Vertex && to instanceof Vertex) {
                        store.relate((Vertex) from, statement.getMergeLabel(), (Vertex) to, properties);
                    }
                }
                break;
            case DELETE:
                for (Map<String, Object> row : rows) {
                    for (Result r : statement.getResults()) {
                        Object value = row.get(r.getAlias());
                        if (value instanceof StoreEdge) {
                            store.removeEdge((StoreEdge) value);
                        } else if (value instanceof Vertex) {
                            delete((Vertex) value, statement.isDetach());
                        }
                    }
                }
                break;
            default:
                throw new IllegalStateException(statement.getAction().toString());
            }
            return new GraphResult(Collections.<Map<String, Object>>emptyList());
        }
    }

    @Override
    public void remove(Edge edge) {
        synchronized (store) {
            store.removeEdge((StoreEdge) edge);
        }
    }

    private void delete(Vertex v, boolean detach) {
        for (StoreEdge e : new ArrayList<>(store.edges())) {
            if (e.touches(v, Direction.BOTH)) {
                if (!detach) {
                    throw new PersistenceException(new IllegalStateException("Vertex " + v.label + " still has edges"));
                }
                store.removeEdge(e);
            }
        }
        if (v.type == null) {
            store.removeBareVertex(v);
        } else {
            store.removeRecord(v.type, v.id);
        }
    }

    private List<Map<String, Object>> match(List<Map<String, Object>> rows, VertexCriteria criteria) {
        List<Map<String, Object>> matched = new ArrayList<>();
        VertexPattern first = criteria.getVertices().get(0);
        for (Map<String, Object> row : rows) {
            for (Vertex v : store.vertices()) {
                if (fits(row, first, v)) {
                    Map<String, Object> next = new LinkedHashMap<>(row);
                    bind(next, first.getAlias(), v);
                    walk(next, v, criteria, 0, matched);
                }
            }
        }
        return matched;
    }

    /**
     * Follows edge pattern i from vertex v, binding edges and vertices, and adds every complete row.
     */
    private void walk(Map<String, Object> row, Vertex v, VertexCriteria criteria, int i, List<Map<String, Object>> out) {
        if (i == criteria.getEdges().size()) {
            out.add(row);
            return;
        }
        EdgePattern edge = criteria.getEdges().get(i);
        VertexPattern end = i + 1 < criteria.getVertices().size() ? criteria.getVertices().get(i + 1) : null;
        for (StoreEdge e : store.edges()) {
            Vertex other = e.other(v, edge.getDirection());
            if (other == null || !(edge.getLabels().isEmpty() || edge.getLabels().contains(e.label))
                    || edge.getAlias() != null && row.containsKey(edge.getAlias()) && row.get(edge.getAlias()) != e
                    || end != null && !fits(row, end, other)) {
                continue;
            }
            Map<String, Object> next = new LinkedHashMap<>(row);
            bind(next, edge.getAlias(), e);
            if (end != null) {
                bind(next, end.getAlias(), other);
            }
            walk(next, other, criteria, i + 1, out);
        }
    }

    private boolean fits(Map<String, Object> row, VertexPattern pattern, Vertex v) {
        if (pattern.getAlias() != null && row.containsKey(pattern.getAlias()) && !v.equals(row.get(pattern.getAlias()))) {
            return false;
        }
        if (!pattern.getLabels().isEmpty() && !pattern.getLabels().contains(v.label)) {
            return false;
        }
        for (Property p : pattern.getProperties()) {
            if (!Objects.equals(store.property(v, p.getName()), p.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static void bind(Map<String, Object> row, String alias, Object value) {
        if (alias != null) {
            row.put(alias, value);
        }
    }

    private boolean test(Map<String, Object> row, Operator operator) {
        if (operator instanceof Operators.Not) {
            return !test(row, ((Operators.Not) operator).getOperator());
        }
        if (operator instanceof Operators.HasRelationship) {
            Operators.HasRelationship has = (Operators.HasRelationship) operator;
            Object v = row.get(has.getOperand().getAlias());
            for (StoreEdge e : store.edges()) {
                if (v instanceof Vertex && e.label.equals(has.getLabel()) && e.touches((Vertex) v, has.getDirection())) {
                    return true;
                }
            }
            return false;
        }
        throw new IllegalArgumentException("Unknown operator " + operator);
    }

    private static List<Map<String, Object>> project(List<Map<String, Object>> rows, List<Result> aliases) {
        Set<Map<String, Object>> projected = new LinkedHashSet<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> kept = new LinkedHashMap<>();
            for (Result r : aliases) {
                if (row.containsKey(r.getAlias())) {
                    kept.put(r.getAlias(), row.get(r.getAlias()));
                }
            }
            if (!kept.isEmpty()) {
                projected.add(kept);
            }
        }
        return new ArrayList<>(projected);
    }
}
