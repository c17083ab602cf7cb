/*
 * Supplies a fee bill (cfm_feebill) as the source bill for the inherited payment bill write-back.
 * The fee bill is loaded by the payment bill's source id, and its currency id and pay amount are
 * reported from it. A chargeback resets the fee bill's settled flag and saves it.
 */
package kd.tmc.fbd.mservice.paybill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.paywriteback.AbstractPayBillWriteBackService;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;

public class Feebill2PayBillWriteBackService extends AbstractPayBillWriteBackService {

	@Override
	protected DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo) {
		return TmcDataServiceHelper.loadSingle(payBillInfo.getSourceBillId(), "cfm_feebill",
				"id,billno,currency,payamt,issettle" );
	}

	@Override
	protected Long getSourceBillCurrencyId(DynamicObject sourceBill) {
		return sourceBill.getDynamicObject("currency").getLong("id");
	}

	@Override
	protected BigDecimal getSourceBillPayAmount(DynamicObject sourceBill) {
		return sourceBill.getBigDecimal("payamt");
	}
	@Override
	protected void doChargebackExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
		// issettle is set as the string "0" and saved through the inherited DBTxBizUpdate; it is
		// one of the fields getSourceBill loads.
		sourceBill.set("issettle", "0");
		DBTxBizUpdate(sourceBill);
	}
}
