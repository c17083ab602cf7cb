/*
 * Checks the attachment-control upgrade against in-memory databases that persist across tests, so
 * each test first rebuilds the attachment-type tables and empties the rule tables. The fixture
 * holds three attachment types: one enabled with two entries, one disabled, and one enabled whose
 * only entry has a null operation node. Each test runs the upgrade through its result-returning
 * call. It then reads back the rule rows with ruleEntries to check what was written, whether a
 * rerun duplicates anything, and whether a failure leaves partial rows.
 */
package kd.tmc.fbd.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.service.upgrade.IUpgradeService;
import kd.tmc.fbp.common.constant.DBRouteConst;

class OpBizRuleSetUpServiceTest {

    private final IUpgradeService service = new OpBizRuleSetUpService();

    @BeforeEach
    void createTables() {
        // The tables are dropped and recreated from the bundled script rather than emptied, so
        // every test starts from the same schema; the "\A" delimiter makes the scanner return the
        // whole script as one token.
        DB.execute(DBRouteConst.TMC, "drop table if exists t_fbd_attachmenttype; drop table if exists t_fbd_attatypeinfoentry; "
                + new Scanner(getClass().getResourceAsStream("/fbd_attachmenttype.sql"), StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        // The meta rule tables are created by the database layer on first use, so only their rows
        // are cleared here.
        DB.execute(DBRouteConst.META, "delete from t_meta_opbizruleset; delete from t_meta_opbizrulesetentry");
        DB.executeBatch(DBRouteConst.TMC, "insert into t_fbd_attachmenttype(fid,fbillentity,fenable) values (?, ?, ?)", Arrays.asList(
                new Object[] { 1L, "cdm_payablebill", "1" }, new Object[] { 2L, "lc_lettercredit", "0" }, new Object[] { 3L, "gm_letterofguarantee", "1" }));
        DB.executeBatch(DBRouteConst.TMC, "insert into t_fbd_attatypeinfoentry(fid,fentryid,fatoperatenode,fismustupload) values (?, ?, ?, ?)", Arrays.asList(
                new Object[] { 1L, 11L, ",audit,pay", "1" }, new Object[] { 1L, 12L, ",audit", "0" }, new Object[] { 2L, 21L, ",audit", "1" },
                new Object[] { 3L, 31L, null, "1" }));
    }

    private static List<String> ruleEntries() {
        List<String> entries = new ArrayList<>();
        // Only rules of kind BusinessAttachCtrl are read, ordered by object type then operation
        // key, so each list compares in a stable order.
        for (Row row : DB.queryDataSet("test", DBRouteConst.META, "select r.fobjecttypeid, e.foperationkey from t_meta_opbizruleset r"
                + " join t_meta_opbizrulesetentry e on e.fid = r.fid where r.fopbizrule = 'BusinessAttachCtrl' order by 1, 2")) {
            entries.add(row.getString("fobjecttypeid") + ":" + row.getString("foperationkey"));
        }
        return entries;
    }

    @Test
    void upgradeMakesOneRuleEntryPerOperationOfEachEnabledTypeOnceOnly() {
        assertTrue(service.afterExecuteSqlWithResult("1.0", "1", "tmc", "fbd_attachmenttype.sql").isSuccess());
        // Entries 11 and 12 both name audit but yield one audit row. Save and submit appear
        // although no entry names them. No rows come from lc_lettercredit (disabled) or from
        // gm_letterofguarantee, whose only node is null.
        List<String> expected = Arrays.asList("cdm_payablebill:audit", "cdm_payablebill:pay", "cdm_payablebill:save", "cdm_payablebill:submit");
        assertEquals(expected, ruleEntries());
        // All operations sit under a single rule row.
        assertEquals(1, DB.queryDataSet("test", DBRouteConst.META, "select count(*) c from t_meta_opbizruleset").iterator().next().getLong("c"));
        // A second run under another version must add nothing, so the list stays the same.
        assertTrue(service.afterExecuteSqlWithResult("1.0", "2", "tmc", "fbd_attachmenttype.sql").isSuccess());
        assertEquals(expected, ruleEntries());
    }

    @Test
    void upgradeReportsAFailureInItsResult() {
        // Without the entry table the upgrade cannot read operation nodes; it must report failure
        // rather than throw, and write no rule rows.
        DB.execute(DBRouteConst.TMC, "drop table t_fbd_attatypeinfoentry");
        assertFalse(service.afterExecuteSqlWithResult("1.0", "1", "tmc", "fbd_attachmenttype.sql").isSuccess());
        assertTrue(ruleEntries().isEmpty());
    }

    @Test
    void upgradeKeepsNoRuleWhoseEntriesFailedSoTheNextRunAddsBoth() {
        // Hiding the rule-entry table makes the entry inserts fail after the rule row could
        // already have been written.
        DB.execute(DBRouteConst.META, "alter table t_meta_opbizrulesetentry rename to t_meta_entry_away");
        boolean success = service.afterExecuteSqlWithResult("1.0", "1", "tmc", "fbd_attachmenttype.sql").isSuccess();
        // The table is restored before any assertion, so a failing assertion cannot leave it
        // renamed for later tests.
        DB.execute(DBRouteConst.META, "alter table t_meta_entry_away rename to t_meta_opbizrulesetentry");
        assertFalse(success);
        // No rule row may survive without its entries; otherwise the rerun could skip that type.
        assertTrue(DB.queryDataSet("test", DBRouteConst.META, "select fid from t_meta_opbizruleset").isEmpty());
        assertTrue(service.afterExecuteSqlWithResult("1.0", "2", "tmc", "fbd_attachmenttype.sql").isSuccess());
        // The rerun writes the rule and all four entries from scratch.
        assertEquals(4, ruleEntries().size());
    }
}
