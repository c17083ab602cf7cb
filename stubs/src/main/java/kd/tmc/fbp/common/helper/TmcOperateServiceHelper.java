/*
 * Replacement of the treasury platform library: runs a platform operation.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    public static void execOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        OperationServiceHelper.executeOperate(operationKey, entityName, pks, option);
    }
}
