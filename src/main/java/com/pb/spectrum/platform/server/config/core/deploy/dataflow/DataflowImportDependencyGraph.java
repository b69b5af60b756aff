/*
 * Keeps a small directed graph for dataflow import ordering: named vertices of any type plus a set
 * of named edges (Dependency) from source to target. Every edge query scans the whole edge set and
 * compares endpoints by identity (==), not equals. Edges can point at a null target, which callers
 * use to mark a dependency that is not yet resolved. Removing or replacing a vertex deletes or
 * re-points its edges in the same call.
 */
package com.pb.spectrum.platform.server.config.core.deploy.dataflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataflowImportDependencyGraph {

    /**
     * Name to vertex object. Vertex names are unique, and addVertex enforces this.
     */
    private Map<String, Object> vertices;
    /**
     * Edges are not indexed by vertex, so each lookup is linear in the number of edges.
     */
    private Set<Dependency> edges;

    public DataflowImportDependencyGraph() {
        vertices = new HashMap<String, Object>();
        edges = new HashSet<Dependency>();
    }

    /**
     * Adding a name twice throws, so callers check getVertex first and reuse the existing vertex.
     */
    public void addVertex(String name, Object vertex) {
        if (containsVertex(name)) {
            throw new RuntimeException("Vertex already exists");
        }
        vertices.put(name, vertex);
    }

    /**
     * Unlike addVertex, this overwrites an existing name, moves incoming edges to the new vertex
     * and drops the old vertex's outgoing edges.
     */
    public void replaceVertex(String name, Object vertex) {
        Object previousVertex = vertices.put(name, vertex);
        if (previousVertex != null) {
            // update previous edges to new vertex
            for (Dependency dependency : incomingEdgesOf(previousVertex)) {
                // Edges are re-pointed before the old outgoing edges are removed, because both
                // lookups use the old vertex's identity.
                dependency.setTarget(vertex);
            }
            // remove (but not dereference) dependents of previous vertex
            edges.removeAll(outgoingEdgesOf(previousVertex));
        }
    }

    public Object getVertex(String name) {
        return vertices.get(name);
    }

    /**
     * Reverse lookup by identity in a linear scan. It returns null when the object is not a
     * registered vertex.
     */
    public String getVertexName(Object vertex) {
        String name = null;
        for (String vertexName: vertices.keySet()) {
            Object currentVertex = vertices.get(vertexName);
            if (currentVertex == vertex) {
                name = vertexName;
                break;
            }
        }
        return name;
    }

    public void removeVertex(String name) {
        Object vertex = vertices.remove(name);
        if (vertex != null) {
            // remove any incoming and outgoing edges of the removed vertex
            edges.removeAll(incomingEdgesOf(vertex));
            // Incoming edges are removed too, so a caller that wants to keep dependents must null
            // their targets before calling this.
            edges.removeAll(outgoingEdgesOf(vertex));
        }
    }

    public boolean containsVertex(String name) {
        return vertices.containsKey(name);
    }

    /**
     * Edges are not deduplicated here beyond what the Dependency type's equality provides in the
     * HashSet.
     */
    public void addDependency(String name, Object source, Object target) {
        edges.add(new Dependency(name, source, target));
    }

    /**
     * The matching edges are collected into a separate list first, so removing them does not
     * modify the set while it is being iterated.
     */
    public void clearOutgoingEdges(Object vertex) {
        for (Dependency dep: outgoingEdgesOf(vertex)) {
            edges.remove(dep);
        }
    }

    /**
     * Passing null returns every edge whose target is null, meaning the detached dependencies.
     */
    public List<Dependency> incomingEdgesOf(Object vertex) {
        List<Dependency> list = new ArrayList<Dependency>();
        for (Dependency dependency : edges) {
            if (dependency.getTarget() == vertex) {
                list.add(dependency);
            }
        }
        return list;
    }

    /**
     * Tests each edge's target, possibly null, against the strategy over all edges, regardless of
     * source.
     */
    public List<Dependency> incomingMatchedEdges(NodeMatchingStrategy matchingStrategy) {
        List<Dependency> list = new ArrayList<Dependency>();
        for (Dependency dependency : edges) {
            if (matchingStrategy.matches(dependency.getTarget())) {
                list.add(dependency);
            }
        }
        return list;
    }

    /**
     * Returns the edges whose source is this exact object.
     */
    public List<Dependency> outgoingEdgesOf(Object vertex) {
        List<Dependency> list = new ArrayList<Dependency>();
        for (Dependency dependency : edges) {
            if (dependency.getSource() == vertex) {
                list.add(dependency);
            }
        }
        return list;
    }
    
    /**
     * Same as incomingMatchedEdges, but the strategy is applied to each edge's source.
     */
    public List<Dependency> outgoingMatchedEdges(NodeMatchingStrategy matchingStrategy) {
        List<Dependency> list = new ArrayList<Dependency>();
        for (Dependency dependency : edges) {
            if (matchingStrategy.matches(dependency.getSource())) {
                list.add(dependency);
            }
        }
        return list;
    }
}
