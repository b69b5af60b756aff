// Stand-in for the platform's database: entities by class and id, queries evaluated on the stored
// objects, and relationships as labelled edges between vertices, all in memory (no file, no
// server). Objects go in and out as detached copies. Writes inside a transaction of
// InMemoryTransactionManager are recorded so that a rollback undoes them.
package com.pb.spectrum.platform.server.stubs.store;

import com.pb.spectrum.api.persistence.EntityFields;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.FieldConverter;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.api.persistence.RelationshipProperty;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.query.GraphStatementBuilder;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.transaction.support.TransactionSynchronizationManager;

public class InMemoryStore implements EntityManager, RelationshipManager, GraphProvider {
    private final Map<Class<?>, Map<Object, Record>> entities = new LinkedHashMap<>();
    private final List<Vertex> bareVertices = new ArrayList<>();
    private final List<StoreEdge> edges = new ArrayList<>();
    private final Map<Class<?>, FieldConverter<Object, Object>> converters = new HashMap<>();
    private final StoreGraph graph = new StoreGraph(this);

    // ---- EntityManager

    @Override
    public void registerEntity(Class<?> entityClass) {
        // nothing to prepare: entities are kept by their class as they come
    }

    @Override
    public StatementBuilder createStatementBuilder() {
        return new StatementBuilder();
    }

    @Override
    public <T> Query<T> createQuery(final Select select) {
        return new Query<T>() {
            @Override
            public ResultSet<T> execute() {
                final List<T> rows = select(select);
                return () -> rows;
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T persist(T entity) {
        if (entity == null) {
            throw new PersistenceException(new IllegalArgumentException("entity is null"));
        }
        Class<?> type = entity.getClass();
        Field idField = EntityFields.idField(type);
        if (idField == null) {
            throw new PersistenceException(new IllegalArgumentException("No id field in " + type.getName()));
        }
        if (EntityFields.read(idField, entity) == null) {
            if (idField.getType() != String.class) {
                throw new PersistenceException(new IllegalArgumentException("No id on " + type.getName()));
            }
            EntityFields.write(idField, entity, UUID.randomUUID().toString());
        }
        Record record = toRecord(entity);
        putRecord(type, EntityFields.read(idField, record.object), record);
        return (T) fromRecord(record);
    }

    @Override
    public synchronized <T> T find(Class<T> entityClass, Object id) {
        Class<?> stored = storedClass(entityClass, id);
        return stored == null ? null : entityClass.cast(fromRecord(entities.get(stored).get(id)));
    }

    @Override
    public synchronized void remove(Class<?> entityClass, Object id) {
        Class<?> stored = storedClass(entityClass, id);
        if (stored != null) {
            removeRecord(stored, id);
        }
    }

    @Override
    public synchronized void remove(Delete delete) {
        for (Map.Entry<Class<?>, Map<Object, Record>> e : entities.entrySet()) {
            if (delete.getEntityClass().isAssignableFrom(e.getKey())) {
                for (Map.Entry<Object, Record> r : new ArrayList<>(e.getValue().entrySet())) {
                    if (delete.matches(r.getValue().object)) {
                        removeRecord(e.getKey(), r.getKey());
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> List<T> select(final Select select) {
        List<Record> matching = new ArrayList<>();
        for (Map.Entry<Class<?>, Map<Object, Record>> e : entities.entrySet()) {
            if (select.getEntityClass().isAssignableFrom(e.getKey())) {
                for (Record r : e.getValue().values()) {
                    if (select.matches(r.object)) {
                        matching.add(r);
                    }
                }
            }
        }
        if (select.getOrderBy() != null) {
            matching.sort((a, b) -> compare(EntityFields.value(a.object, select.getOrderBy()),
                    EntityFields.value(b.object, select.getOrderBy())));
        }
        List<T> rows = new ArrayList<>();
        for (Record r : matching) {
            rows.add((T) fromRecord(r));
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private Class<?> storedClass(Class<?> entityClass, Object id) {
        if (id == null) {
            return null;
        }
        for (Map.Entry<Class<?>, Map<Object, Record>> e : entities.entrySet()) {
            if (entityClass.isAssignableFrom(e.getKey()) && e.getValue().containsKey(id)) {
                return e.getKey();
            }
        }
        return null;
    }

    // ---- records: a copy of the entity; fields with a converter are kept in their stored form

    private Record toRecord(Object entity) {
        Object copy = DeepCopy.copy(entity);
        Map<String, Object> converted = new HashMap<>();
        for (Field f : converterFields(entity.getClass())) {
            Object value = EntityFields.read(f, entity);
            converted.put(f.getName(), value == null ? null : converter(f).marshal(value));
            EntityFields.write(f, copy, null);
        }
        return new Record(copy, converted);
    }

    Object fromRecord(Record record) {
        Object copy = DeepCopy.copy(record.object);
        for (Field f : converterFields(copy.getClass())) {
            Object value = record.converted.get(f.getName());
            EntityFields.write(f, copy, value == null ? null : converter(f).unmarshal(value));
        }
        return copy;
    }

    private static List<Field> converterFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Property p = f.getAnnotation(Property.class);
                if (p != null && p.converter() != FieldConverter.class) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    @SuppressWarnings("unchecked")
    private FieldConverter<Object, Object> converter(Field f) {
        Class<?> type = f.getAnnotation(Property.class).converter();
        FieldConverter<Object, Object> converter = converters.get(type);
        if (converter == null) {
            try {
                converter = (FieldConverter<Object, Object>) type.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new PersistenceException(e);
            }
            converters.put(type, converter);
        }
        return converter;
    }

    // ---- writes, each recorded in the transaction's undo log

    private void logUndo(Runnable undo) {
        UndoLog log = (UndoLog) TransactionSynchronizationManager.getResource(this);
        if (log != null) {
            log.add(undo);
        }
    }

    synchronized void undo(UndoLog log) {
        log.undo();
    }

    private void putRecord(final Class<?> type, final Object id, Record record) {
        final Map<Object, Record> byId = entities.computeIfAbsent(type, t -> new LinkedHashMap<>());
        final Record previous = byId.put(id, record);
        logUndo(() -> {
            if (previous == null) {
                byId.remove(id);
            } else {
                byId.put(id, previous);
            }
        });
    }

    void removeRecord(final Class<?> type, final Object id) {
        final Map<Object, Record> byId = entities.get(type);
        final Record previous = byId == null ? null : byId.remove(id);
        if (previous != null) {
            logUndo(() -> byId.put(id, previous));
            Vertex v = new Vertex(labelOf(type), type, id, null);
            for (StoreEdge e : new ArrayList<>(edges)) {
                if (e.touches(v, Direction.BOTH)) {
                    removeEdge(e);
                }
            }
        }
    }

    void addEdge(final StoreEdge edge) {
        edges.add(edge);
        logUndo(() -> edges.remove(edge));
    }

    void removeEdge(final StoreEdge edge) {
        if (edges.remove(edge)) {
            logUndo(() -> edges.add(edge));
        }
    }

    void addBareVertex(final Vertex vertex) {
        bareVertices.add(vertex);
        logUndo(() -> bareVertices.remove(vertex));
    }

    void removeBareVertex(final Vertex vertex) {
        if (bareVertices.remove(vertex)) {
            logUndo(() -> bareVertices.add(vertex));
        }
    }

    // ---- graph view

    static String labelOf(Class<?> type) {
        NodeEntity node = type.getAnnotation(NodeEntity.class);
        return node != null ? node.name() : type.getSimpleName();
    }

    List<Vertex> vertices() {
        List<Vertex> all = new ArrayList<>();
        for (Map.Entry<Class<?>, Map<Object, Record>> e : entities.entrySet()) {
            String label = labelOf(e.getKey());
            for (Object id : e.getValue().keySet()) {
                all.add(new Vertex(label, e.getKey(), id, null));
            }
        }
        all.addAll(bareVertices);
        return all;
    }

    List<StoreEdge> edges() {
        return edges;
    }

    Object property(Vertex v, String name) {
        if (v.type == null) {
            return v.properties.get(name);
        }
        Map<Object, Record> byId = entities.get(v.type);
        Record r = byId == null ? null : byId.get(v.id);
        return r == null ? null : EntityFields.value(r.object, name);
    }

    /**
     * @return a detached copy of the entity behind the vertex, or a copy of a bare vertex's properties
     */
    Object valueOf(Vertex v) {
        if (v.type == null) {
            return new LinkedHashMap<>(v.properties);
        }
        Map<Object, Record> byId = entities.get(v.type);
        Record r = byId == null ? null : byId.get(v.id);
        return r == null ? null : fromRecord(r);
    }

    private static Vertex vertexOf(Object entity) {
        if (entity == null) {
            throw new PersistenceException(new IllegalArgumentException("entity is null"));
        }
        return new Vertex(labelOf(entity.getClass()), entity.getClass(), EntityFields.getId(entity), null);
    }

    private List<Vertex> vertices(String label, String field, Object value) {
        List<Vertex> found = new ArrayList<>();
        for (Vertex v : vertices()) {
            if (v.label.equals(label) && Objects.equals(property(v, field), value)) {
                found.add(v);
            }
        }
        return found;
    }

    /**
     * Adds the edge unless one with the same ends, label and properties exists.
     */
    void relate(Vertex from, String label, Vertex to, Map<String, Object> properties) {
        for (StoreEdge e : edges) {
            if (e.from.equals(from) && e.to.equals(to) && e.label.equals(label) && e.properties.equals(properties)) {
                return;
            }
        }
        addEdge(new StoreEdge(from, label, to, properties));
    }

    private void unrelate(Vertex v, String label, Direction direction) {
        for (StoreEdge e : new ArrayList<>(edges)) {
            if (e.label.equals(label) && e.touches(v, direction)) {
                removeEdge(e);
            }
        }
    }

    // ---- RelationshipManager

    @Override
    public synchronized void relate(Object from, String label, Object to, RelationshipProperty... properties) {
        Map<String, Object> props = new LinkedHashMap<>();
        for (RelationshipProperty p : properties) {
            props.put(p.getName(), p.getValue());
        }
        relate(vertexOf(from), label, vertexOf(to), props);
    }

    @Override
    public synchronized void relate(Object from, String label, String toVertexLabel, String toField, Object toValue) {
        Vertex source = vertexOf(from);
        List<Vertex> targets = vertices(toVertexLabel, toField, toValue);
        if (targets.isEmpty()) {
            Vertex bare = new Vertex(toVertexLabel, null, UUID.randomUUID().toString(),
                    Collections.singletonMap(toField, toValue));
            addBareVertex(bare);
            targets.add(bare);
        }
        for (Vertex target : targets) {
            relate(source, label, target, Collections.<String, Object>emptyMap());
        }
    }

    @Override
    public synchronized void unrelate(Object from, String label, Object to) {
        Vertex source = vertexOf(from);
        Vertex target = vertexOf(to);
        for (StoreEdge e : new ArrayList<>(edges)) {
            if (e.label.equals(label) && e.from.equals(source) && e.to.equals(target)) {
                removeEdge(e);
            }
        }
    }

    @Override
    public synchronized void unrelate(Object entity, String label, Direction direction) {
        unrelate(vertexOf(entity), label, direction);
    }

    @Override
    public synchronized void unrelate(String vertexLabel, String field, Object value, String label) {
        for (Vertex v : vertices(vertexLabel, field, value)) {
            unrelate(v, label, Direction.BOTH);
        }
    }

    // ---- GraphProvider

    @Override
    public Graph getGraph() {
        return graph;
    }

    @Override
    public GraphStatementBuilder getGraphStatementBuilder() {
        return new GraphStatementBuilder();
    }

    static final class Record {
        final Object object;
        final Map<String, Object> converted;

        Record(Object object, Map<String, Object> converted) {
            this.object = object;
            this.converted = converted;
        }
    }

    /**
     * An entity (type and id) or a bare vertex (no type, own properties).
     */
    static final class Vertex {
        final String label;
        final Class<?> type;
        final Object id;
        final Map<String, Object> properties;

        Vertex(String label, Class<?> type, Object id, Map<String, Object> properties) {
            this.label = label;
            this.type = type;
            this.id = id;
            this.properties = properties;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Vertex)) {
                return false;
            }
            Vertex other = (Vertex) o;
            return label.equals(other.label) && Objects.equals(type, other.type) && Objects.equals(id, other.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(label, type, id);
        }
    }

    static final class StoreEdge implements Edge {
        final Vertex from;
        final String label;
        final Vertex to;
        final Map<String, Object> properties;

        StoreEdge(Vertex from, String label, Vertex to, Map<String, Object> properties) {
            this.from = from;
            this.label = label;
            this.to = to;
            this.properties = properties;
        }

        boolean touches(Vertex v, Direction direction) {
            return other(v, direction) != null;
        }

        /**
         * @return the vertex at the other end, seen from v in the given direction, or null
         */
        Vertex other(Vertex v, Direction direction) {
            if (direction != Direction.INCOMING && from.equals(v)) {
                return to;
            }
            if (direction != Direction.OUTGOING && to.equals(v)) {
                return from;
            }
            return null;
        }
    }
}
