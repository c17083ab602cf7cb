/*
 * Stand-in of the hosting business platform: saves objects into the in-memory store. An object or
 * entry row without id gets one, written back into the caller's object.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        DataStore.save(dataEntities);
        return dataEntities;
    }
}
