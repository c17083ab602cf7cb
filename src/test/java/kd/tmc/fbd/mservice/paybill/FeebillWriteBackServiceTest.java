/*
 * Checks the two fee-bill write-back services against a CNY fee bill stored with a chosen pay
 * amount. A payment bill in another currency or above the pay amount is refused, a receipt above
 * the refund's absolute amount is refused, and chargeback clears the settled flag.
 */
package kd.tmc.fbd.mservice.paybill;

import static kd.tmc.fbd.Fixture.CNY;
import static kd.tmc.fbd.Fixture.USD;
import static kd.tmc.fbd.Fixture.bill;
import static kd.tmc.fbd.Fixture.load;
import static kd.tmc.fbd.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.tmc.fbd.mservice.recbill.Feebill2RecBillWriteBackService;
import kd.tmc.fbp.service.paywriteback.AbstractPayBillWriteBackService;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam.PayBillInfo;
import kd.tmc.fbp.service.recwriteback.AbstractRecBillWriteBackService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam.RecBillInfo;

class FeebillWriteBackServiceTest {

    /**
     * Each fee bill here is CNY and marked settled; a negative pay amount makes it a refund.
     */
    private static long feeBill(int payAmount) {
        return save(bill("cfm_feebill", "currency", CNY, "payamt", new BigDecimal(payAmount), "issettle", "1")).getLong("id");
    }

    @Test
    void paymentBillsAreCheckedAgainstTheFeeBillsCurrencyAndPayAmount() {
        long feeBill = feeBill(800);
        PayBillWriteBackParam param = new PayBillWriteBackParam();
        param.getPayBillInfos().add(new PayBillInfo(1L, feeBill, CNY, new BigDecimal(800)));
        param.getPayBillInfos().add(new PayBillInfo(2L, feeBill, CNY, new BigDecimal(801)));
        param.getPayBillInfos().add(new PayBillInfo(3L, feeBill, USD, new BigDecimal(100)));
        Map<Long, String> errors = new Feebill2PayBillWriteBackService().validate(param);
        // 800 matches and passes, 801 is over by one, and 3 is in USD, so exactly two errors are
        // expected, keyed by payment bill id.
        assertEquals(2, errors.size());
        assertTrue(errors.containsKey(2L) && errors.containsKey(3L));
    }

    @Test
    void chargebackUnsettlesTheFeeBill() {
        long feeBill = feeBill(800);
        PayBillWriteBackParam param = new PayBillWriteBackParam();
        param.getPayBillInfos().add(new PayBillInfo(1L, feeBill, CNY, new BigDecimal(800)));
        AbstractPayBillWriteBackService service = new Feebill2PayBillWriteBackService();
        service.chargeback(param);
        // Chargeback is expected to leave issettle as "0".
        assertEquals("0", load("cfm_feebill", feeBill).getString("issettle"));
    }

    @Test
    void receiptBillsAreCheckedAgainstTheFeeBillsAbsolutePayAmount() {
        long refund = feeBill(-500);
        AbstractRecBillWriteBackService service = new Feebill2RecBillWriteBackService();
        // The refund's pay amount is -500. A receipt of 500 passes, 501 is above the absolute
        // value and refused, and a USD receipt is refused whatever its amount.
        assertTrue(service.validate(new RecBillWriteBackParam(new RecBillInfo(1L, refund, CNY, new BigDecimal(500)))).isEmpty());
        assertTrue(service.validate(new RecBillWriteBackParam(new RecBillInfo(2L, refund, CNY, new BigDecimal(501)))).containsKey(2L));
        assertTrue(service.validate(new RecBillWriteBackParam(new RecBillInfo(3L, refund, USD, new BigDecimal(1)))).containsKey(3L));
    }
}
