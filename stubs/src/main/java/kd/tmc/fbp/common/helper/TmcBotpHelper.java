/*
 * Replacement of the treasury platform library: follows a bill to the bills pushed from it.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class TmcBotpHelper {

    /** The first bill of the target entity pushed from the source bill, or null. */
    public static DynamicObject getTargetBill(String sourceEntityName, Object sourcePk, String targetEntityName) {
        QFilter filter = new QFilter("sourcebilltype", "=", sourceEntityName).and("sourcebillid", "=", sourcePk);
        return TmcDataServiceHelper.loadSingle(targetEntityName, "id", filter.toArray());
    }
}
