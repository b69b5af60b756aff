package com.pb.spectrum.api.cache;

import com.pb.spectrum.api.persistence.EntityFields;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.SerializationUtils;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Write-through cache over an {@link EntityManager} for one entity class. Entries written in a
 * transaction that rolls back are dropped, so the next read goes to the EntityManager again.
 */
public class PersistentEntityCacheImpl<K, V> implements PersistentEntityCache<K, V>, EntityCache<K, V> {
    private final Map<K, V> entries = new ConcurrentHashMap<>();
    private final Map<K, ReentrantLock> locks = new ConcurrentHashMap<>();
    private EntityManager entityManager;
    private Class<V> entityClass;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setEntityClass(Class<V> entityClass) {
        this.entityClass = entityClass;
    }

    public void start() {
        entityManager.registerEntity(entityClass);
    }

    @Override
    public V get(K key) {
        if (key == null) {
            return null;
        }
        V value = entries.get(key);
        if (value == null) {
            value = entityManager.find(entityClass, key);
            if (value == null) {
                return null;
            }
            entries.put(key, value);
        }
        return copy(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void put(V value) {
        V stored = entityManager.persist(value);
        final K key = (K) EntityFields.getId(stored);
        entries.put(key, stored);
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                @Override
                public void afterCompletion(int status) {
                    if (status != STATUS_COMMITTED) {
                        entries.remove(key);
                    }
                }
            });
        }
    }

    @Override
    public void remove(K key) {
        entries.remove(key);
        entityManager.remove(entityClass, key);
    }

    @Override
    public void clear() {
        entries.clear();
    }

    @Override
    public StatementBuilder createStatementBuilder() {
        return entityManager.createStatementBuilder();
    }

    @Override
    public Collection<V> query(Select select) {
        return entityManager.<V>createQuery(select).execute().asList();
    }

    @Override
    public V lockAndGet(K key) {
        locks.computeIfAbsent(key, k -> new ReentrantLock()).lock();
        return get(key);
    }

    @Override
    public void unlock(K key) {
        ReentrantLock lock = locks.get(key);
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    private V copy(K key, V value) {
        if (value instanceof Serializable) {
            return entityClass.cast(SerializationUtils.clone((Serializable) value));
        }
        return entityManager.find(entityClass, key);
    }
}
