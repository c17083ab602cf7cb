/*
 * Stand-in of the hosting business platform: loads copies of whole stored objects. The select
 * properties are not needed by a schemaless store and are ignored.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Arrays.stream(pks).map(DataStore::get).filter(Objects::nonNull)
                .filter(o -> o.getDataEntityType().getName().equals(type.getName())).toArray(DynamicObject[]::new);
    }

    /**
     * Every stored property comes back here, whereas the platform's loader fills only the listed
     * select properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.find(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = load(new Object[] { pk }, new DynamicObjectType(entityName));
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = DataStore.find(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }
}
