// Stand-in for the platform's database: copies entities in and out of the in-memory store, so
// that nothing outside the store holds a stored object.
package com.pb.spectrum.platform.server.stubs.store;

import com.pb.spectrum.api.persistence.PersistenceException;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.springframework.objenesis.ObjenesisStd;

/**
 * Deep copy: by Java serialization when the object allows it, else field by field.
 */
final class DeepCopy {
    private static final ObjenesisStd OBJENESIS = new ObjenesisStd(true);

    private DeepCopy() {
    }

    static <T> T copy(T value) {
        return copy(value, new IdentityHashMap<Object, Object>());
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(T value, Map<Object, Object> seen) {
        if (value == null || isImmutable(value)) {
            return value;
        }
        Object done = seen.get(value);
        if (done != null) {
            return (T) done;
        }
        if (value instanceof Serializable) {
            try {
                return (T) SerializationUtils.clone((Serializable) value);
            } catch (SerializationException e) {
                // not serializable after all: copy field by field
            }
        }
        Class<?> type = value.getClass();
        if (type.isArray()) {
            int length = Array.getLength(value);
            Object array = Array.newInstance(type.getComponentType(), length);
            seen.put(value, array);
            for (int i = 0; i < length; i++) {
                Array.set(array, i, copy(Array.get(value, i), seen));
            }
            return (T) array;
        }
        if (value instanceof Collection) {
            Collection<Object> target = (Collection<Object>) newInstance(type,
                    value instanceof Set ? new LinkedHashSet<>() : new ArrayList<>());
            seen.put(value, target);
            for (Object element : (Collection<?>) value) {
                target.add(copy(element, seen));
            }
            return (T) target;
        }
        if (value instanceof Map) {
            Map<Object, Object> target = (Map<Object, Object>) newInstance(type, new LinkedHashMap<>());
            seen.put(value, target);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                target.put(copy(e.getKey(), seen), copy(e.getValue(), seen));
            }
            return (T) target;
        }
        Object target = OBJENESIS.newInstance(type);
        seen.put(value, target);
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    f.set(target, copy(f.get(value), seen));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new PersistenceException(e);
                }
            }
        }
        return (T) target;
    }

    private static Object newInstance(Class<?> type, Object fallback) {
        try {
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return fallback;
        }
    }

    private static boolean isImmutable(Object value) {
        return value instanceof String || value instanceof Number && value.getClass().getName().startsWith("java.lang.")
                || value instanceof Boolean || value instanceof Character || value instanceof Enum
                || value instanceof Class;
    }
}
