/*
 * Migrates enabled attachment-type settings into operation business rules during an upgrade. The
 * upgrade hook runs the migration in a new transaction and reports failure through the result
 * instead of throwing. The migration exits if any 'BusinessAttachCtrl' rule already exists in the
 * metadata database, so reruns add nothing. Otherwise it reads enabled attachment types and their
 * operation-node entries from the TMC database. It then builds one rule per type, keyed by the
 * type's bill entity, and one rule entry per operation, and batch-inserts both into the metadata
 * database.
 */
package kd.tmc.fbd.mservice.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class OpBizRuleSetUpService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(OpBizRuleSetUpService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Success is assumed up front. Only an exception from the migration sets it to false, after
        // rolling its transaction back, and that exception is logged by message rather than rethrown.
        result.setSuccess(true);
        logger.info("start OpBizRuleSetUpService");
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                executeUpOpData();
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        } catch (Exception ex) {
            result.setSuccess(false);
            logger.info(ex.getMessage());
        }
        logger.info("end OpBizRuleSetUpService");
        return result;
    }

    /**
     * 根据附件类型的操作节点生成附件业务控制规则
     */
    private void executeUpOpData() {
        // 先检查是否已经升级
        String setSql = "select fid from T_META_OPBIZRULESET where FOPBIZRULE = 'BusinessAttachCtrl'";
        try (DataSet dataSet = DB.queryDataSet("setSql", DBRouteConst.META, setSql)) {
            // Any existing BusinessAttachCtrl rule, whatever its object type, means the upgrade is
            // treated as already done.
            if (!dataSet.isEmpty()) {
                return;
            }
        }
        // 查询所有有效的附件类型
        String attatSql = "select fid,fbillentity from t_fbd_attachmenttype where fenable = '1'";
        Map<Long, String> attatMap = new HashMap<>(16);
        try (DataSet attatData = DB.queryDataSet("attatSql", DBRouteConst.TMC, attatSql)) {
            for (Row attat : attatData) {
                Long fid = attat.getLong("fid");
                String fbillentity = attat.getString("fbillentity");
                // Type id maps to its bill entity, which later becomes the rule's object type.
                attatMap.put(fid, fbillentity);
            }
        }

        if (EmptyUtil.isNoEmpty(attatMap)) {
            // 查出所有附件类型的操作节点
            String attatEntrySql = "select fid,fatoperatenode,fismustupload from t_fbd_attatypeinfoentry where fid in ("
                    + TmcBusinessBaseHelper.idListToString(new ArrayList<>(attatMap.keySet())) + ")";
            Map<Long, Set<String>> attatEntryMap = new HashMap<>(16);
            try (DataSet attatEntryData = DB.queryDataSet("attatEntrySql", DBRouteConst.TMC, attatEntrySql)) {
                for (Row entry : attatEntryData) {
                    Long fid = entry.getLong("fid");
                    String fatoperatenode = entry.getString("fatoperatenode");
                    if (EmptyUtil.isNoEmpty(fatoperatenode)) {
                        // Several entry rows of one type merge into a single set, so a repeated
                        // operation yields only one entry.
                        Set<String> opSet = attatEntryMap.getOrDefault(fid, new HashSet<>());
                        // 默认添加保存和提交
                        opSet.add("save");
                        opSet.add("submit");
                        // For a stored value ",audit,pay", dropping the first comma leaves
                        // "audit,pay", giving {audit, pay}. With save and submit added, the set holds
                        // four operations.
                        opSet.addAll(Arrays.stream(fatoperatenode.replaceFirst(",", "").split(",")).collect(Collectors.toSet()));
                        attatEntryMap.put(fid, opSet);
                    }
                }
            }

            List<Object[]> ruleList = new ArrayList<>(10);
            List<Object[]> ruleEntryList = new ArrayList<>(10);

            // 每个附件类型生成一条业务规则
            for (Map.Entry<Long, Set<String>> entry : attatEntryMap.entrySet()) {
                Long fid = entry.getKey();
                long ruleId = DB.genLongId("t_meta_opbizruleset");
                Object[] ruleObject = {ruleId, "BusinessAttachCtrl", ' ', attatMap.get(fid)};
                ruleList.add(ruleObject);

                // 每个操作节点生成一条规则分录
                Set<String> opSet = entry.getValue();
                // The sequence restarts at 1 for each rule and follows HashSet iteration order, so
                // which operation gets which number is not fixed.
                int seq = 1;
                for (String op : opSet) {
                    long ruleEntryId = DB.genLongId("t_meta_opbizrulesetentry");
                    // The first value is the parent rule id, which links each entry to the rule
                    // row built above.
                    Object[] ruleEntryObject = {ruleId, op, ruleEntryId, seq};
                    ruleEntryList.add(ruleEntryObject);
                    seq++;
                }
            }

            if (EmptyUtil.isNoEmpty(ruleList)) {
                // 插入业务规则
                String insertRuleSql = "insert into t_meta_opbizruleset(fid,fopbizrule,fenabled,fobjecttypeid) values (?, ?, ?, ?) ";
                // Rules are inserted before their entries. Both batches go to the metadata route,
                // while the source rows came from the TMC route.
                DB.executeBatch(DBRouteConst.META, insertRuleSql, ruleList);
                // 插入业务规则分录
                String insertRuleEntrySql = "insert into t_meta_opbizrulesetentry(fid,foperationkey,fentryid,fseq) values (?, ?, ?, ?) ";
                DB.executeBatch(DBRouteConst.META, insertRuleEntrySql, ruleEntryList);
            }
        }
    }
}
