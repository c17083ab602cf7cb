/*
 * Supplies a fee bill as the source bill for the inherited receipt bill write-back: it loads the
 * fee bill named by the receipt bill's source id and reports its currency id and pay amount.
 */
package kd.tmc.fbd.mservice.recbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.recwriteback.AbstractRecBillWriteBackService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;

public class Feebill2RecBillWriteBackService extends AbstractRecBillWriteBackService {

	@Override
	protected DynamicObject getSourceBill(RecBillWriteBackParam param) {
		return TmcDataServiceHelper.loadSingle(param.getRecBill().getSourceBillId(), "cfm_feebill",
				"id,billno,currency,payamt,issettle" );
	}

	@Override
	protected Long getSourceBillCurrencyId(RecBillWriteBackParam param, DynamicObject sourceBill) {
		return sourceBill.getDynamicObject("currency").getLong("id");
	}

	@Override
	protected BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill) {
		// abs() reports a payamt of -500 as 500, so the returned amount is never negative.
		return sourceBill.getBigDecimal("payamt").abs();
	}

}
