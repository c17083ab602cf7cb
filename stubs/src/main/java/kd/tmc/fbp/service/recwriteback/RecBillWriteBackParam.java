/*
 * Replacement of the treasury platform library: the receipt bill to write back onto its source bill.
 */
package kd.tmc.fbp.service.recwriteback;

import java.math.BigDecimal;

public class RecBillWriteBackParam {

    private final RecBillInfo recBill;

    public RecBillWriteBackParam(RecBillInfo recBill) {
        this.recBill = recBill;
    }

    public RecBillInfo getRecBill() {
        return recBill;
    }

    public static class RecBillInfo {

        private final Long recBillId;
        private final Long sourceBillId;
        private final Long currencyId;
        private final BigDecimal recAmount;

        public RecBillInfo(Long recBillId, Long sourceBillId, Long currencyId, BigDecimal recAmount) {
            this.recBillId = recBillId;
            this.sourceBillId = sourceBillId;
            this.currencyId = currencyId;
            this.recAmount = recAmount;
        }

        public Long getRecBillId() {
            return recBillId;
        }

        public Long getSourceBillId() {
            return sourceBillId;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public BigDecimal getRecAmount() {
            return recAmount;
        }
    }
}
