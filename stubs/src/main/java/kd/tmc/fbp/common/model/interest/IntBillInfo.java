/*
 * Replacement of the treasury platform library: the outcome of an interest calculation.
 */
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;

public class IntBillInfo {

    private final BigDecimal amount;

    public IntBillInfo(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
