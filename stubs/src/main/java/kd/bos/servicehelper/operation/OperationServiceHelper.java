/*
 * Stand-in of the hosting business platform: runs an operation on stored bills. Only the two
 * push-and-save operations of the deposit bill (fbd_suretybill) that this module calls are known:
 * each pushes a saved top-up or release bill from the deposit, for the debt entry that the option
 * names. Any other operation is refused.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    public static void executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        String targetEntity;
        String debtBillId;
        if ("fbd_suretybill".equals(entityName) && "pushandsaveappend".equals(operationKey)) {
            targetEntity = "fbd_surety_append";
            debtBillId = option.getVariableValue("suretyAppendDebtBillIdStr");
        } else if ("fbd_suretybill".equals(entityName) && "pushandsaverelease".equals(operationKey)) {
            targetEntity = "fbd_suretyreleasebill";
            debtBillId = option.getVariableValue("suretyReleaseDebtBillIdStr");
        } else {
            throw new IllegalArgumentException("Unknown operation " + operationKey + " of " + entityName);
        }
        for (DynamicObject surety : BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityName))) {
            DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(targetEntity));
            target.set("suretybill", surety.getPkValue());
            target.set("org", surety.get("org"));
            target.set("currency", surety.get("currency"));
            // "A" is the saved (not yet submitted) bill status.
            target.set("billstatus", "A");
            target.set("billno", "");
            for (DynamicObject debt : surety.getDynamicObjectCollection("entry")) {
                if (String.valueOf(debt.getLong("debtbillid")).equals(debtBillId)) {
                    DynamicObject row = target.getDynamicObjectCollection("entry").addNew();
                    row.set("debtbillid", debt.get("debtbillid"));
                    row.set("debttype", debt.get("debttype"));
                    row.set("debtbillno", debt.get("debtbillno"));
                    break;
                }
            }
            SaveServiceHelper.save(new DynamicObject[] { target });
        }
    }
}
