/*
 * Replacement of the treasury platform library: an amount repaid from a deposit up to an end date,
 * whose interest is asked for.
 */
package kd.tmc.fbp.common.model.surety;

import java.math.BigDecimal;
import java.util.Date;

public class SuretyEntryIntInfo {

    private final Long suretyBillId;
    private final Date endDate;
    private final BigDecimal repayAmt;

    public SuretyEntryIntInfo(Long suretyBillId, Date endDate, BigDecimal repayAmt) {
        this.suretyBillId = suretyBillId;
        this.endDate = endDate;
        this.repayAmt = repayAmt;
    }

    public Long getSuretyBillId() {
        return suretyBillId;
    }

    public Date getEndDate() {
        return endDate;
    }

    public BigDecimal getRepayAmt() {
        return repayAmt;
    }
}
