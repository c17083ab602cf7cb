/*
 * Stand-in of the hosting business platform: the in-memory store behind its ORM helpers. Header
 * and entry rows get their ids from one sequence; the store keeps copies in which a referenced
 * object becomes its id, and hands out copies of what it keeps.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);
    private static final Map<Long, DynamicObject> OBJECTS = new LinkedHashMap<>();

    private DataStore() {
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            assignIds(object);
            OBJECTS.put(object.getLong("id"), copy(object, true));
        }
    }

    /** A copy of the stored object with that id, or null. */
    public static synchronized DynamicObject get(Object id) {
        DynamicObject object = OBJECTS.get(((Number) id).longValue());
        return object == null ? null : copy(object, false);
    }

    /** Copies of the stored objects of the entity that pass all filters. */
    public static synchronized List<DynamicObject> find(String entityName, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject object : OBJECTS.values()) {
            if (object.getDataEntityType().getName().equals(entityName) && QFilter.matches(object, filters, null, null)) {
                found.add(copy(object, false));
            }
        }
        return found;
    }

    private static void assignIds(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", nextId());
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(DataStore::assignIds);
            }
        }
    }

    private static DynamicObject copy(DynamicObject source, boolean referencesAsIds) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> property : source.getValues().entrySet()) {
            Object value = property.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getRowType());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, referencesAsIds));
                }
                value = rows;
            } else if (value instanceof DynamicObject && referencesAsIds) {
                value = ((DynamicObject) value).getPkValue();
            }
            target.set(property.getKey(), value);
        }
        return target;
    }
}
