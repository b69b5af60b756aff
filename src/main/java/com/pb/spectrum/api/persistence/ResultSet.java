package com.pb.spectrum.api.persistence;

import java.util.Iterator;
import java.util.List;

/**
 * Rows of an executed query, as detached entities.
 */
public interface ResultSet<T> extends Iterable<T> {
    /**
     * @return a mutable list of the rows
     */
    List<T> asList();

    @Override
    default Iterator<T> iterator() {
        return asList().iterator();
    }
}
