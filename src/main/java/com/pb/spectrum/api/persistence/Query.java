/*
 * A closeable query whose close throws no checked exception, so try-with-resources needs no catch.
 */
package com.pb.spectrum.api.persistence;

public interface Query<T> extends AutoCloseable {
    ResultSet<T> execute();

    @Override
    void close();
}
