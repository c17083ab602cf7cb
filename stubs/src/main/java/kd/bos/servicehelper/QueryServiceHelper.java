/*
 * Stand-in of the hosting business platform: flat query rows over the store. A row's properties
 * are named by the select fields as written; a query that selects a field of an entry gives a row
 * per row of that entry, and the filters on that entry apply to that row.
 */
package kd.bos.servicehelper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split("\\s*,\\s*");
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entityName));
        for (DynamicObject object : DataStore.find(entityName, new QFilter[0])) {
            String entry = null;
            for (String field : fields) {
                String head = field.split("\\.")[0];
                if (entry == null && field.contains(".") && object.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            Iterable<DynamicObject> rows = entry == null ? Collections.singletonList(null) : object.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows) {
                if (QFilter.matches(object, filters, entry, row)) {
                    DynamicObject flat = result.addNew();
                    for (String field : fields) {
                        flat.set(field, QFilter.resolve(object, field, Collections.singletonMap(entry, row)));
                    }
                }
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.find(entityName, filters).isEmpty();
    }
}
