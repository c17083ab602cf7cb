/*
 * Reads the guarantee deposits (fbd_suretybill) that a business bill links to, and the status its
 * debt entries on them take.
 */
package kd.tmc.fbd.common.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbd.common.enums.DebtBillTypeEnum;
import kd.tmc.fbd.common.enums.SuretyStatusEnum;
import kd.tmc.fbp.common.helper.SuretyHelper;

public class SuretyBillHelper {

    /** The business statuses, per entity, in which a bill's debt counts as settled. */
    private static final Map<String, List<String>> SETTLED_STATUSES = new HashMap<>(8);
    static {
        SETTLED_STATUSES.put(DebtBillTypeEnum.LC_LETTERCREDIT.getValue(), Collections.singletonList("done_close"));
        SETTLED_STATUSES.put(DebtBillTypeEnum.CDM_PAYABLEBILL.getValue(), Arrays.asList("payoffed", "sendback"));
        SETTLED_STATUSES.put(DebtBillTypeEnum.GM_LETTEROFGUARANTEE.getValue(), Arrays.asList("cancelled", "claimed"));
        SETTLED_STATUSES.put("cfm_loancontractbill", Collections.singletonList("D"));
        SETTLED_STATUSES.put(DebtBillTypeEnum.FL_LEASECONTRACTBILL.getValue(), Collections.singletonList("D"));
    }

    /**
     * The deposits linked to the bill, one row each with id, bizstatus and enable: a credit limit
     * links through entry_credit, every other bill through the debt entries.
     */
    public static DynamicObjectCollection getSuretyFromDb(DynamicObject bizBill) {
        String link = "cfm_creditlimit".equals(bizBill.getDataEntityType().getName()) ? "entry_credit.creditbillid" : "entry.debtbillid";
        return QueryServiceHelper.query("fbd_suretybill", "id,bizstatus,enable",
                new QFilter[] { new QFilter(link, "=", bizBill.getLong("id")) });
    }

    /** SETTLED when the bill's business status settles its debt, else GUARANTING. */
    public static String getActDebtBizStatus(DynamicObject srcBill, String entityName) {
        String bizStatus = srcBill.getString(SuretyHelper.getBizPropName(entityName, "bizstatus"));
        List<String> settled = SETTLED_STATUSES.getOrDefault(entityName, Collections.emptyList());
        return settled.contains(bizStatus) ? SuretyStatusEnum.SETTLED.getValue() : SuretyStatusEnum.GUARANTING.getValue();
    }
}
