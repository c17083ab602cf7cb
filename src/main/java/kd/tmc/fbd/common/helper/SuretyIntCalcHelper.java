/*
 * Interest on guarantee deposits.
 */
package kd.tmc.fbd.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;

public class SuretyIntCalcHelper {

    private static final BigDecimal DAYS_OF_YEAR = new BigDecimal(360);

    /**
     * The interest that the repaid amount earned on the deposit from its interest date to the end
     * date at its annual rate (percent), actual days over 360 (BasisEnum.Actual_360), 2 decimals.
     * Null when the deposit, its interest date or its rate is missing.
     */
    public static IntBillInfo callInt(DynamicObject suretyBill, Date endDate, BigDecimal repayAmt) {
        if (suretyBill == null || suretyBill.getDate("intdate") == null || suretyBill.getBigDecimal("rate") == null) {
            return null;
        }
        String term = TermHelper.callTermLargeEqualZore(suretyBill.getDate("intdate"), endDate);
        BigDecimal days = new BigDecimal(term.substring(0, term.length() - 1));
        BigDecimal amount = repayAmt.multiply(suretyBill.getBigDecimal("rate")).multiply(days)
                .divide(Constants.ONE_HUNDRED.multiply(DAYS_OF_YEAR), 2, RoundingMode.HALF_UP);
        return new IntBillInfo(amount);
    }
}
