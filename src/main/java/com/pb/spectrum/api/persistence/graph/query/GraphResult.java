/*
 * Wraps the rows of a graph query and pulls out, across all rows, the values bound to one alias as
 * a typed list.
 */
package com.pb.spectrum.api.persistence.graph.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows of a graph query, each mapping aliases to vertices or edges.
 */
public class GraphResult {
    private final List<Map<String, Object>> rows;

    public GraphResult(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * Rows without the alias, or with null there, are skipped, so the list can be shorter than the
     * row count. A value of another type makes type.cast throw ClassCastException.
     */
    public <T> List<T> get(String alias, Class<T> type) {
        List<T> values = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Object value = row.get(alias);
            if (value != null) {
                values.add(type.cast(value));
            }
        }
        return values;
    }
}
