/*
 * Validates and performs a surety top-up for the first business bill of a batch.
 * validateBeforeAppend re-reads the bill's status from the database and requires it to be audited.
 * It then requires exactly one linked surety bill that is deposited or partly released and
 * enabled. On the first failure it returns a one-entry message map keyed by the bill id, and on
 * success an empty map. append reuses top-up bills already saved for the business bill, or pushes
 * one from the surety bill, then numbers and saves them; it looks the surety bill up and reads its
 * id without checking it, so validation should run first.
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

public class SuretyAppendService implements ISuretyAppendService {

	/**
	 * org feeds the number rule and billno is tested for blanks when existing top-up bills are
	 * renumbered.
	 */
	private static final String SURETY_APPEND_PROP = String.join(",", "org","billno", "billstatus", "bizstatus");

	@Override
	public Map<Long, String> validateBeforeAppend(DynamicObject[] bizBills) {
		DynamicObject bizBill = bizBills[0];
		Long bizBillId = bizBill.getLong("id");
		// Never holds more than one entry, because every check returns right after adding its
		// message.
		Map<Long, String> errorMsgMap = new HashMap<>(2);

		//1. 判断业务单据是否已审核，未审核时不允许追加
		String status = SuretyHelper.getBizPropName(bizBill.getDataEntityType().getName(), "status");
		// Status comes from the stored record, not from the passed object, so unsaved changes to
		// the bill do not count.
		DynamicObject bizBillDB = loadBizBill(bizBill, status);
		if (!StringUtils.equals(BillStatusEnum.AUDIT.getValue(), bizBillDB.getString(status))) {
			errorMsgMap.put(bizBillId, ResManager.loadKDString("单据非已审核状态，不允许追加保证金。", "SuretyAppendService_0", "tmc-fbd-mservice"));
			return errorMsgMap;
		}

		//2. 保证金存入单状态为存入或部分存出单据时，允许追加。
		DynamicObjectCollection suretys = SuretyBillHelper.getSuretyFromDb(bizBill);
		// More than one linked surety bill is rejected first, so the else branch below always sees
		// exactly one.
		if (suretys != null && suretys.size() > 1) {
			errorMsgMap.put(bizBillId,
					ResManager.loadKDString("当前业务单据关联了多笔保证金存入单，不支持批量追加，请到担保管理应用下进行对应的业务操作。",
							"SuretyAppendService_1", "tmc-fbd-mservice"));
			return errorMsgMap;
		}
		if (null == suretys || suretys.size() == 0) {
			errorMsgMap.put(bizBillId, ResManager.loadKDString("保证金存入单不存在，不允许追加保证金。", "SuretyAppendService_2", "tmc-fbd-mservice"));
			return errorMsgMap;
		} else {
			DynamicObject surety = suretys.get(0);
			if (!Arrays.asList(SuretyBizStatusEnum.SURETY_DONE.getValue(), SuretyBizStatusEnum.SURETY_PART.getValue())
					.contains(surety.getString("bizstatus"))) {
				errorMsgMap.put(bizBillId, ResManager.loadKDString("保证金非已存入或部分存出状态，不允许追加保证金。", "SuretyAppendService_3", "tmc-fbd-mservice"));
				return errorMsgMap;
			}
			// A surety bill can pass the deposited or partly released test and still be refused
			// here when it is disabled.
			if (!surety.getBoolean("enable")) {
				errorMsgMap.put(bizBillId, ResManager.loadKDString("保证金状态已禁用，不允许追加保证金。", "SuretyAppendService_4", "tmc-fbd-mservice"));
				return errorMsgMap;
			}
		}

		return Collections.emptyMap();
	}

	private DynamicObject loadBizBill(DynamicObject bizBill, String status) {
		// Only the status column named for this entity type is queried, matched by the bill's id.
		return QueryServiceHelper.queryOne(bizBill.getDataEntityType().getName(), status,
				new QFilter[] { new QFilter("id", "=", bizBill.getLong("id")) });
	}

	@Override
	public void append(DynamicObject[] bizBills) {
		suretyAppend(bizBills[0].getLong("id"), bizBills[0].getDataEntityType().getName());
	}

	/**
	 * 保证金追加
	 * @param bizId
	 * @param entityName
	 */
	private void suretyAppend(Long bizId, String entityName) {
		// The filter comes from SuretyHelper and selects top-up bills already saved for this
		// business bill.
		QFilter qFilter = SuretyHelper.getSuretyEntryFilterWithSave(bizId, entityName);
		DynamicObject[] suretyAppends = TmcDataServiceHelper.load("fbd_surety_append", SURETY_APPEND_PROP, new QFilter[] { qFilter });
		//下推后保存
		if (EmptyUtil.isEmpty(suretyAppends)) {
			DynamicObject suretyBill = SuretyHelper.loadSuretyByBizId(bizId, entityName);
			OperateOption create = OperateOption.create();
			create.setVariableValue("suretyAppendDebtBillIdStr", String.valueOf(bizId));
			TmcOperateServiceHelper.execOperate("pushandsaveappend","fbd_suretybill", new Object[] {suretyBill.getLong("id")}, create);
		}
		for (DynamicObject suretyAppend : suretyAppends) {
			// A bill without a number gets one from the fbd_surety_append code rule, scoped by its
			// org id.
			if (EmptyUtil.isEmpty(suretyAppend.getString("billno"))) {
				suretyAppend.set("billno", CodeRuleHelper.generateNumber("fbd_surety_append", suretyAppend,
						suretyAppend.getDynamicObject("org").getString("id"), ""));
			}
		}
		TmcDataServiceHelper.save(suretyAppends);
	}
}
