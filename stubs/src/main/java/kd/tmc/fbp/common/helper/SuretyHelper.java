/*
 * Replacement of the treasury platform library: the treasury applications' access to the
 * guarantee deposits (fbd_suretybill) that their business bills link to.
 */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class SuretyHelper {

    private static final List<String> PAYABLE_BILLS = Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual");
    private static final List<String> LOAN_AND_LEASE_BILLS = Arrays.asList("cfm_loancontractbill", "fl_leasecontractbill");

    /** The property of the entity that holds a logical field; null when the entity has none. */
    public static String getBizPropName(String entityName, String key) {
        switch (key) {
            case "status":
                return "billstatus";
            case "investorgtype":
                return LOAN_AND_LEASE_BILLS.contains(entityName) ? "creditortype" : null;
            case "finorginfo":
                return LOAN_AND_LEASE_BILLS.contains(entityName) ? "creditor" : key;
            case "debtstartdate":
                return PAYABLE_BILLS.contains(entityName) ? "issuedate" : key;
            case "debtenddate":
                return PAYABLE_BILLS.contains(entityName) ? "draftbillexpiredate" : key;
            case "billno":
                return "cfm_creditlimit".equals(entityName) ? "number" : key;
            default:
                return key;
        }
    }

    public static boolean isAllowMultipleSurety(String entityName) {
        return PAYABLE_BILLS.contains(entityName);
    }

    /** Bills of the deposit family that are still saved and have a debt entry of the business bill. */
    public static QFilter getSuretyEntryFilterWithSave(Long bizId, String entityName) {
        return new QFilter("entry.debtbillid", "=", bizId).and("billstatus", "=", BillStatusEnum.SAVE.getValue());
    }

    /** The deposit linked to the business bill, or null. */
    public static DynamicObject loadSuretyByBizId(Long bizId, String entityName) {
        String link = "cfm_creditlimit".equals(entityName) ? "entry_credit.creditbillid" : "entry.debtbillid";
        return TmcDataServiceHelper.loadSingle("fbd_suretybill", "id", new QFilter(link, "=", bizId).toArray());
    }

    /** Removes the bills' debt entries and credit links from every deposit and saves the deposits. */
    public static void cancelSuretiesLink(DynamicObject[] bizBills) {
        Set<Long> bizIds = Arrays.stream(bizBills).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
        Map<Object, DynamicObject> suretyBills = new LinkedHashMap<>();
        for (String link : new String[] { "entry.debtbillid", "entry_credit.creditbillid" }) {
            for (DynamicObject suretyBill : TmcDataServiceHelper.load("fbd_suretybill", link, new QFilter(link, "in", bizIds).toArray())) {
                suretyBills.putIfAbsent(suretyBill.getPkValue(), suretyBill);
            }
        }
        for (DynamicObject suretyBill : suretyBills.values()) {
            suretyBill.getDynamicObjectCollection("entry").removeIf(e -> bizIds.contains(e.getLong("debtbillid")));
            suretyBill.getDynamicObjectCollection("entry_credit").removeIf(e -> bizIds.contains(e.getLong("creditbillid")));
        }
        TmcDataServiceHelper.save(suretyBills.values().toArray(new DynamicObject[0]));
    }
}
