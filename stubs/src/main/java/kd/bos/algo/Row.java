/*
 * Stand-in of the hosting business platform: one row of a data set, read by column name in any case.
 */
package kd.bos.algo;

import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String column) {
        Object value = values.get(column.toUpperCase());
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String column) {
        Object value = values.get(column.toUpperCase());
        return value == null ? null : value.toString();
    }
}
