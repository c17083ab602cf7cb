/*
 * Replacement of the treasury platform library: the payment bills to write back onto their source
 * bills.
 */
package kd.tmc.fbp.service.paywriteback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PayBillWriteBackParam {

    private final List<PayBillInfo> payBillInfos = new ArrayList<>();

    public List<PayBillInfo> getPayBillInfos() {
        return payBillInfos;
    }

    public static class PayBillInfo {

        private final Long payBillId;
        private final Long sourceBillId;
        private final Long currencyId;
        private final BigDecimal payAmount;

        public PayBillInfo(Long payBillId, Long sourceBillId, Long currencyId, BigDecimal payAmount) {
            this.payBillId = payBillId;
            this.sourceBillId = sourceBillId;
            this.currencyId = currencyId;
            this.payAmount = payAmount;
        }

        public Long getPayBillId() {
            return payBillId;
        }

        public Long getSourceBillId() {
            return sourceBillId;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public BigDecimal getPayAmount() {
            return payAmount;
        }
    }
}
