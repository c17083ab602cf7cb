/*
 * Replacement of the treasury platform library: emptiness of any value. Null, a blank string, an
 * empty collection, map or array, and a Long or Integer zero are empty.
 */
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class EmptyUtil {

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return (value instanceof Long || value instanceof Integer) && ((Number) value).longValue() == 0L;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }
}
