/*
 * Validates and performs a surety release for the first business bill of a batch.
 * validateBeforeRelease first requires a credit limit bill (cfm_creditlimit) to be closed, and
 * requires any bill to be audited according to its stored status. It then requires exactly one
 * linked surety bill that is deposited or partly released, enabled, and without any unaudited
 * release bill. It returns a one-entry message map keyed by bill id on the first failure, or an
 * empty map on success. release reuses saved release bills for the business bill, or pushes one
 * from the surety bill, then numbers and saves them, so validation should run first.
 */
package kd.tmc.fbd.mservice.surety;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbd.common.helper.SuretyBillHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretyReleaseService implements ISuretyReleaseService {

	/**
	 * org feeds the number rule and billno is tested for blanks when existing release bills are
	 * renumbered.
	 */
	private static final String SURETY_RELEASE_PROP = String.join(",", "org", "billno", "billstatus", "bizstatus");

	@Override
	public Map<Long, String> validateBeforeRelease(DynamicObject[] bizBills) {

		Map<Long, String> errorMsgMap = new HashMap<>(2);
		DynamicObject bizBill = bizBills[0];
		Long bizBillId = bizBill.getLong("id");
		String status = SuretyHelper.getBizPropName(bizBill.getDataEntityType().getName(), "status");
		DynamicObject bizBillDB;
		// Credit limits also load isclose, and an open credit limit is rejected before its audit
		// status is looked at.
		if (StringUtils.equals("cfm_creditlimit", bizBill.getDataEntityType().getName())) {
			bizBillDB = QueryServiceHelper.queryOne(bizBill.getDataEntityType().getName(),
					String.join(",", status, "isclose"), new QFilter[] { new QFilter("id", "=", bizBillId) });
			if (!bizBillDB.getBoolean("isclose")) {
				errorMsgMap.put(bizBillId, ResManager.loadKDString("授信未关闭，不能存出保证金。","SuretyReleaseService_2", "tmc-fbd-mservice"));
				return errorMsgMap;
			}
		} else {
			// Every other entity type loads only the status column, matched by id.
			bizBillDB = QueryServiceHelper.queryOne(bizBill.getDataEntityType().getName(), status,
					new QFilter[] { new QFilter("id", "=", bizBillId) });
		}

		// Both branches loaded the status column, so this audit check applies to credit limits and
		// to all other bills alike.
		if (!StringUtils.equals(BillStatusEnum.AUDIT.getValue(), bizBillDB.getString(status))) {
			errorMsgMap.put(bizBillId, ResManager.loadKDString("单据非已审核状态，不允许存出保证金。", "SuretyReleaseService_3", "tmc-fbd-mservice"));
			return errorMsgMap;
		}

		DynamicObjectCollection suretys = SuretyBillHelper.getSuretyFromDb(bizBill);
		// More than one linked surety bill is rejected first, so the else branch below always sees
		// exactly one.
		if (suretys != null && suretys.size() > 1) {
			errorMsgMap.put(bizBillId, ResManager.loadKDString("当前业务单据关联了多笔保证金存入单，不支持批量存出，请到担保管理应用下进行对应的业务操作。",
					"SuretyReleaseService_4", "tmc-fbd-mservice"));
			return errorMsgMap;
		}
		if (null == suretys || suretys.size() == 0) {
			errorMsgMap.put(bizBillId, ResManager.loadKDString("保证金存入单不存在，不允许存出保证金。", "SuretyReleaseService_0",  "tmc-fbd-mservice"));
			return errorMsgMap;
		} else {
			DynamicObject surety = suretys.get(0);
			if (!Arrays.asList(SuretyBizStatusEnum.SURETY_DONE.getValue(), SuretyBizStatusEnum.SURETY_PART.getValue())
					.contains(surety.getString("bizstatus"))) {
				errorMsgMap.put(bizBillId, ResManager.loadKDString("保证金非已存入或部分存出状态，不允许存出保证金。", "SuretyReleaseService_5",  "tmc-fbd-mservice"));
				return errorMsgMap;
			}
			if (!surety.getBoolean("enable")) {
				errorMsgMap.put(bizBillId, ResManager.loadKDString("保证金状态已禁用，不允许存出保证金。", "SuretyReleaseService_6",  "tmc-fbd-mservice"));
				return errorMsgMap;
			}
			// Any release bill for this surety bill whose billstatus is not audited blocks a new
			// release until that earlier bill is audited.
			QFilter qFilter = new QFilter("suretybill", "=", surety.get("id"))
					.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
			if (TmcDataServiceHelper.exists("fbd_suretyreleasebill", qFilter.toArray())) {
				errorMsgMap.put(bizBillId, ResManager.loadKDString("存在未审核的存出单，请先操作前序单据。", "SuretyReleaseService_1",  "tmc-fbd-mservice"));
				return errorMsgMap;
			}
		}
		return Collections.emptyMap();
	}

	@Override
	public void release(DynamicObject[] bizBills) {
		String entityName = bizBills[0].getDataEntityType().getName();
		Long bizId = bizBills[0].getLong("id");

		suretyRelease(bizId, entityName);
	}

	/**
	 * 保证金存出，下推生成存出单
	 * @param bizId
	 * @param entityName
	 */
	private void suretyRelease(Long bizId, String entityName) {
		// The filter comes from SuretyHelper and selects release bills already saved for this
		// business bill.
		QFilter qFilter = SuretyHelper.getSuretyEntryFilterWithSave(bizId, entityName);
		DynamicObject[] suretyReleases = TmcDataServiceHelper.load("fbd_suretyreleasebill", SURETY_RELEASE_PROP,
				new QFilter[] { qFilter });
		// When none exist, pushandsaverelease on the surety bill creates and saves one, with the
		// business bill id passed as an option variable; the loaded array stays empty, so the loop
		// and save below act only on bills from the earlier load.
		if (EmptyUtil.isEmpty(suretyReleases)) {
			DynamicObject suretyBill = SuretyHelper.loadSuretyByBizId(bizId, entityName);
			OperateOption create = OperateOption.create();
			create.setVariableValue("suretyReleaseDebtBillIdStr", String.valueOf(bizId));
			TmcOperateServiceHelper.execOperate("pushandsaverelease","fbd_suretybill", new Object[] {suretyBill.getLong("id")}, create);
		}
		for (DynamicObject suretyRelease : suretyReleases) {
			// A bill without a number gets one from the fbd_suretyreleasebill code rule, scoped by
			// its org id, before all loaded bills are saved together.
			if (EmptyUtil.isEmpty(suretyRelease.getString("billno"))) {
				suretyRelease.set("billno", CodeRuleHelper.generateNumber("fbd_suretyreleasebill", suretyRelease,
						suretyRelease.getDynamicObject("org").getString("id"), ""));
			}
		}
		TmcDataServiceHelper.save(suretyReleases);
	}
}
