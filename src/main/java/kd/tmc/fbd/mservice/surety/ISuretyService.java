/*
 * The guarantee-deposit services that business bills call: linking them to deposits, confirming
 * deposits, validating, interest, and writing debt statuses and payments back.
 */
package kd.tmc.fbd.mservice.surety;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.model.surety.SuretyDebtEntryStatusInfo;
import kd.tmc.fbp.common.model.surety.SuretyEntryIntInfo;

public interface ISuretyService {

    void generate(DynamicObject[] dataEntities, String formId);

    void confirm(DynamicObject[] dataEntities, String formId);

    Map<Long, String> unConfirmValidate(DynamicObject[] bizBills);

    Map<Long, String> validateBeforeConfirm(DynamicObject[] bizBills);

    Map<Long, String> validateBeforeGenerate(DynamicObject[] bizBills);

    void cancelLink(DynamicObject[] bizBills);

    Map<Long, BigDecimal> calIntForCdm(List<SuretyEntryIntInfo> paramList);

    boolean getIsInterestRepay(Long suretyBillId);

    void writeBackPayBill(String entityName, String entityNo, String srcBillNo);

    void updateDebtStatus(SuretyDebtEntryStatusInfo param);
}
