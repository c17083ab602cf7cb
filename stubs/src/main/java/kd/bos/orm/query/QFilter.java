/*
 * Stand-in of the hosting business platform: a query filter over stored objects. A property path
 * walks into an entry collection and through reference ids ("entry_credit.creditbillid.isclose");
 * the conditions on one entry hold for one and the same row of it, as a join of that entry would.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /**
     * Whether the object passes all filters; a given entry row stands for its entry, the rows of
     * the other entries that the filters walk into are tried one by one.
     */
    public static boolean matches(DynamicObject object, QFilter[] filters, String fixedEntry, DynamicObject fixedRow) {
        List<QFilter> conditions = new ArrayList<>();
        for (QFilter filter : filters) {
            filter.collect(conditions);
        }
        Map<String, DynamicObject> rows = new HashMap<>();
        rows.put(fixedEntry, fixedRow);
        List<String> entries = conditions.stream().map(c -> c.property.split("\\."))
                .filter(p -> p.length > 1 && object.get(p[0]) instanceof DynamicObjectCollection && !rows.containsKey(p[0]))
                .map(p -> p[0]).distinct().collect(Collectors.toList());
        return matches(object, conditions, entries, 0, rows);
    }

    private static boolean matches(DynamicObject object, List<QFilter> conditions, List<String> entries, int index,
            Map<String, DynamicObject> rows) {
        if (index == entries.size()) {
            return conditions.stream().allMatch(c -> c.test(resolve(object, c.property, rows)));
        }
        for (DynamicObject row : (DynamicObjectCollection) object.get(entries.get(index))) {
            rows.put(entries.get(index), row);
            if (matches(object, conditions, entries, index + 1, rows)) {
                return true;
            }
        }
        return false;
    }

    /** The value at the path: an entry stands for its row in rows, a reference gives its id. */
    public static Object resolve(DynamicObject object, String path, Map<String, DynamicObject> rows) {
        String[] parts = path.split("\\.");
        Object current = object;
        for (int i = 0; i < parts.length && current != null; i++) {
            DynamicObject owner = current instanceof Number ? DataStore.get(current) : (DynamicObject) current;
            current = owner == null ? null : owner.get(parts[i]);
            if (current instanceof DynamicObjectCollection && i + 1 < parts.length) {
                current = rows.get(parts[i]);
            }
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }

    private void collect(List<QFilter> conditions) {
        conditions.add(this);
        ands.forEach(filter -> filter.collect(conditions));
    }

    private boolean test(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
                return actual != null && !same(actual, value);
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return values.stream().anyMatch(v -> same(actual, v));
            case "is not null":
                return actual instanceof Collection ? !((Collection<?>) actual).isEmpty() : actual != null;
            default:
                throw new IllegalArgumentException("Unsupported operator: " + cp);
        }
    }

    private static boolean same(Object actual, Object expected) {
        if (expected instanceof DynamicObject) {
            expected = ((DynamicObject) expected).getPkValue();
        }
        if (actual instanceof Number && expected instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
        }
        return Objects.equals(actual, expected);
    }
}
