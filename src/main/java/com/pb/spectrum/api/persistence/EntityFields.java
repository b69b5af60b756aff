/*
 * Finds entity fields by reflection, walking from the class up through its superclasses and
 * stopping before Object, and makes each field found accessible. idField and field search the same
 * way: a preferred match returns at once, while a fallback match is kept and returned only after
 * the whole hierarchy is searched. value walks a dotted path, trying a map key, then a field, then
 * a getter at each step, and reflective failures surface as unchecked PersistenceException.
 */
package com.pb.spectrum.api.persistence;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Reflective access to entity fields: the id field and values by dotted path
 * (e.g. "key.managerName").
 */
public final class EntityFields {

    private EntityFields() {
    }

    /**
     * @return the field annotated {@link Id}, else the field named "id", else null
     */
    public static Field idField(Class<?> type) {
        // Only the first field named "id" met from the subclass up is kept. An @Id field anywhere
        // above still beats it: with "id" in the class and @Id "key" in its superclass, the result
        // is "key".
        Field named = null;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Id.class)) {
                    f.setAccessible(true);
                    return f;
                }
                if (named == null && f.getName().equals("id")) {
                    named = f;
                }
            }
        }
        if (named != null) {
            named.setAccessible(true);
        }
        return named;
    }

    public static Object getId(Object entity) {
        Field f = idField(entity.getClass());
        // A class with neither an @Id field nor an "id" field ends here as a PersistenceException
        // rather than a null id.
        if (f == null) {
            throw new PersistenceException(new IllegalArgumentException("No id field in " + entity.getClass().getName()));
        }
        return read(f, entity);
    }

    /**
     * @return the field with this name or with this {@link Property} name, or null
     */
    public static Field field(Class<?> type, String name) {
        // A Java field name match anywhere in the hierarchy wins over a Property name match. Among
        // Property matches, the first one found from the subclass up is used.
        Field annotated = null;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
                Property p = f.getAnnotation(Property.class);
                if (annotated == null && p != null && p.name().equals(name)) {
                    annotated = f;
                }
            }
        }
        if (annotated != null) {
            annotated.setAccessible(true);
        }
        return annotated;
    }

    /**
     * Follows a dotted path of fields (or getters, or map keys); null when a step is null or missing.
     */
    public static Object value(Object target, String path) {
        Object current = target;
        // "key.managerName" reads key, then managerName on that value. A null met before a step
        // yields null instead of an exception.
        for (String step : path.split("\\.")) {
            if (current == null) {
                return null;
            }
            current = step(current, step);
        }
        return current;
    }

    private static Object step(Object target, String name) {
        if (target instanceof Map) {
            return ((Map<?, ?>) target).get(name);
        }
        Field f = field(target.getClass(), name);
        if (f != null) {
            return read(f, target);
        }
        // For "name" this tries getName() and then isName(), finding only public methods through
        // getMethod. An empty step, as in "a..b", fails here on charAt(0) unless the target is a
        // map.
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String getter : new String[] {"get" + suffix, "is" + suffix}) {
            try {
                Method m = target.getClass().getMethod(getter);
                return m.invoke(target);
            } catch (NoSuchMethodException e) {
                // try the next form
            } catch (ReflectiveOperationException e) {
                throw new PersistenceException(e);
            }
        }
        return null;
    }

    public static Object read(Field f, Object target) {
        try {
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new PersistenceException(e);
        }
    }

    public static void write(Field f, Object target, Object value) {
        try {
            f.set(target, value);
        } catch (IllegalAccessException e) {
            throw new PersistenceException(e);
        }
    }
}
