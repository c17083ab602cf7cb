/*
 * Replacement of the treasury platform library: writes a receipt bill back onto its source bill.
 * A subclass supplies the source bill and what it allows; validate checks the receipt bill
 * against it.
 */
package kd.tmc.fbp.service.recwriteback;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractRecBillWriteBackService {

    protected abstract DynamicObject getSourceBill(RecBillWriteBackParam param);

    protected abstract Long getSourceBillCurrencyId(RecBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill);

    /** A message under the receipt bill id when its source bill does not allow it. */
    public Map<Long, String> validate(RecBillWriteBackParam param) {
        Map<Long, String> errors = new HashMap<>();
        RecBillWriteBackParam.RecBillInfo info = param.getRecBill();
        DynamicObject sourceBill = getSourceBill(param);
        if (sourceBill == null) {
            errors.put(info.getRecBillId(), "The source bill does not exist.");
        } else if (!getSourceBillCurrencyId(param, sourceBill).equals(info.getCurrencyId())) {
            errors.put(info.getRecBillId(), "The currency differs from the source bill's.");
        } else if (info.getRecAmount().compareTo(getSourceBillRecAmount(param, sourceBill)) > 0) {
            errors.put(info.getRecBillId(), "The amount exceeds the source bill's amount.");
        }
        return errors;
    }
}
