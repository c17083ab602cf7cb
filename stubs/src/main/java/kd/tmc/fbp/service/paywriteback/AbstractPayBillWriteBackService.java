/*
 * Replacement of the treasury platform library: writes payment bills back onto their source
 * bills. A subclass supplies the source bill and what it allows; validate checks each payment bill
 * against it, chargeback runs the subclass's reversal on each source bill.
 */
package kd.tmc.fbp.service.paywriteback;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractPayBillWriteBackService {

    protected abstract DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo);

    protected abstract Long getSourceBillCurrencyId(DynamicObject sourceBill);

    protected abstract BigDecimal getSourceBillPayAmount(DynamicObject sourceBill);

    protected void doChargebackExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
    }

    /** A message per payment bill id that its source bill does not allow. */
    public Map<Long, String> validate(PayBillWriteBackParam param) {
        Map<Long, String> errors = new HashMap<>();
        for (PayBillWriteBackParam.PayBillInfo info : param.getPayBillInfos()) {
            DynamicObject sourceBill = getSourceBill(info);
            if (sourceBill == null) {
                errors.put(info.getPayBillId(), "The source bill does not exist.");
            } else if (!getSourceBillCurrencyId(sourceBill).equals(info.getCurrencyId())) {
                errors.put(info.getPayBillId(), "The currency differs from the source bill's.");
            } else if (info.getPayAmount().compareTo(getSourceBillPayAmount(sourceBill)) > 0) {
                errors.put(info.getPayBillId(), "The amount exceeds the source bill's pay amount.");
            }
        }
        return errors;
    }

    public void chargeback(PayBillWriteBackParam param) {
        for (PayBillWriteBackParam.PayBillInfo info : param.getPayBillInfos()) {
            doChargebackExecute(param, getSourceBill(info));
        }
    }

    protected void DBTxBizUpdate(DynamicObject bill) {
        try (TXHandle txHandle = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[] { bill });
        }
    }
}
