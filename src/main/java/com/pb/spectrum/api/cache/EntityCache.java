package com.pb.spectrum.api.cache;

/**
 * A cache of entities by id that can lock an entry while it is read, changed and written back.
 */
public interface EntityCache<K, V> {
    /**
     * @return a detached copy of the entity, or null
     */
    V get(K key);

    /**
     * Stores the entity under its id.
     */
    void put(V value);

    /**
     * Locks the entry for the current thread, then returns {@link #get(Object)}.
     */
    V lockAndGet(K key);

    void unlock(K key);
}
