/*
 * The start: does the host's part for the guarantee-deposit services. It seeds the platform
 * stand-in's store, calls each service the way a calling treasury application does, and prints
 * what each call returned and what the store then holds.
 */
package kd.tmc.fbd.example;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Scanner;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbd.mservice.paybill.Feebill2PayBillWriteBackService;
import kd.tmc.fbd.mservice.recbill.Feebill2RecBillWriteBackService;
import kd.tmc.fbd.mservice.surety.ISuretyAppendService;
import kd.tmc.fbd.mservice.surety.ISuretyReleaseService;
import kd.tmc.fbd.mservice.surety.ISuretyService;
import kd.tmc.fbd.mservice.surety.SuretyAppendService;
import kd.tmc.fbd.mservice.surety.SuretyReleaseService;
import kd.tmc.fbd.mservice.surety.SuretyService;
import kd.tmc.fbd.mservice.upgrade.OpBizRuleSetUpService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.model.surety.SuretyDebtEntryStatusInfo;
import kd.tmc.fbp.common.model.surety.SuretyEntryIntInfo;
import kd.tmc.fbp.service.paywriteback.AbstractPayBillWriteBackService;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;
import kd.tmc.fbp.service.recwriteback.AbstractRecBillWriteBackService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;

/**
 * Each step in main works on what earlier steps stored, so the order matters. The deposit must be
 * saved before the guarantee can name its id. Generate must run before validateBeforeConfirm and
 * unConfirmValidate are shown refusing the guarantee. The release bill must exist before the
 * payment bill that points at it.
 */
public class SuretyServicesExample {

    public static void main(String[] args) {
        // The current user is set on the request context before the first save, so every bill
        // saved and every service called below carries user 1001.
        RequestContext.get().setCurrUserId(1001L);
        ISuretyService suretyService = new SuretyService();
        ISuretyAppendService appendService = new SuretyAppendService();
        ISuretyReleaseService releaseService = new SuretyReleaseService();

        long org = save(bill("bos_org", "name", "Head office")).getLong("id");
        long cny = save(bill("bd_currency", "number", "CNY")).getLong("id");
        long usd = save(bill("bd_currency", "number", "USD")).getLong("id");
        // One rate of 7.1 CNY per USD, effective from the start of 2026, converts the USD deposit
        // into the CNY amounts of the bills it secures. Every later date in main falls after it.
        save(bill("bd_exrate", "fromcurrency", usd, "tocurrency", cny, "excval", new BigDecimal("7.1"), "effectdate", date("2026-01-01")));
        long bank = save(bill("bd_finorginfo", "name", "Example Bank")).getLong("id");
        // The deposit is audited (C), deposited (surety_done) and enabled, with all 1,000 USD
        // unused; that is the state generate and release validation accept. Its interest date and
        // 1.5 percent rate feed calIntForCdm, and norevenue makes getIsInterestRepay print true.
        DynamicObject deposit = save(bill("fbd_suretybill", "billno", "SB-0001", "org", org, "finorginfo", bank, "currency", usd,
                "amount", new BigDecimal(1000), "surplusamount", new BigDecimal(1000), "intdate", date("2026-01-01"),
                "rate", new BigDecimal("1.5"), "revenueway", "norevenue", "billstatus", "C", "bizstatus", "surety_done", "enable", true));
        long depositId = deposit.getLong("id");

        // A letter of guarantee of 5,000 CNY secured by the USD deposit.
        DynamicObject guarantee = bill("gm_letterofguarantee", "billno", "LG-0001", "org", org, "currency", cny,
                "amount", new BigDecimal(5000), "finorginfo", bank, "billstatus", "C", "bizstatus", "issued",
                "debtstartdate", date("2026-02-01"), "debtenddate", date("2026-12-31"));
        // The guarantee names its deposit in an entry_surety row. The row is stored when the
        // guarantee is saved on the next line, and generate reads it to write a debt entry onto
        // the deposit.
        row(guarantee, "entry_surety", "suretybill", depositId, "suretycurrency", usd, "suretyfinorg", bank, "suretyamount", new BigDecimal(1000));
        DynamicObject[] guarantees = { save(guarantee) };
        // At 7.1, the deposit's 1,000 unused USD are 7,100 CNY, above the guarantee's 5,000, and
        // the single row names a deposited deposit, so an empty map is expected.
        print("validateBeforeGenerate", suretyService.validateBeforeGenerate(guarantees));
        suretyService.generate(guarantees, null);
        // The guarantee's bizstatus "issued" is not in the settled list for gm_letterofguarantee,
        // so its new debt entry takes the status guaranting.
        print("generate: the deposit's debt entries", load("fbd_suretybill", depositId).get("entry"));

        DynamicObject creditLimit = bill("cfm_creditlimit", "number", "CL-0001", "org", org, "isclose", false, "billstatus", "C");
        // The row names no suretybill, so generate builds a new unaudited, disabled deposit for it
        // with the row's 300 as its amount. The next lines find that deposit through entry_credit,
        // the link a credit limit uses instead of debt entries.
        row(creditLimit, "entry_surety", "suretycurrency", cny, "suretyfinorg", bank, "suretyamount", new BigDecimal(300),
                "suretysurplusamount", new BigDecimal(300), "suretysource", "hand");
        DynamicObject[] creditLimits = { save(creditLimit) };
        suretyService.generate(creditLimits, null);
        DynamicObject creditDeposit = BusinessDataServiceHelper.loadSingle("fbd_suretybill", "id",
                new QFilter("entry_credit.creditbillid", "=", creditLimit.getLong("id")).toArray());
        print("generate for a credit limit: new deposit", creditDeposit);

        DynamicObject[] letters = { save(bill("lc_lettercredit", "billno", "LC-0001", "org", org, "currency", cny, "suretycur", cny,
                "amount", new BigDecimal(20000), "amountscaleupper", new BigDecimal(10), "totalsuretymoney", new BigDecimal(2000),
                "finorginfo", bank, "guarantee", ",1,4", "promisrate", new BigDecimal(10), "billstatus", "C",
                "debtstartdate", date("2026-03-01"), "debtenddate", date("2026-09-01"))) };
        // The guarantee list holds 4 and promisrate is above 0, which are the two conditions
        // validateBeforeConfirm needs from a letter of credit, so no error is expected.
        print("validateBeforeConfirm, letter of credit", suretyService.validateBeforeConfirm(letters));
        // The guarantee already has a generated deposit, so this check is expected to report that
        // under the guarantee's id.
        print("validateBeforeConfirm, linked letter of guarantee", suretyService.validateBeforeConfirm(guarantees));
        // The letter of credit has no deposit row; confirm builds a deposit for it, which the next
        // line finds by the debt entry naming the letter.
        suretyService.confirm(letters, null);
        print("confirm: deposit built from the letter of credit", BusinessDataServiceHelper.loadSingle("fbd_suretybill", "id",
                new QFilter("entry.debtbillid", "=", letters[0].getLong("id")).toArray()));
        suretyService.confirm(creditLimits, null);
        print("confirm for the credit limit", load("fbd_suretybill", creditDeposit.getLong("id")));
        // The guarantee's deposit is enabled, so unConfirmValidate is expected to refuse the
        // guarantee.
        print("unConfirmValidate", suretyService.unConfirmValidate(guarantees));

        print("validateBeforeAppend", appendService.validateBeforeAppend(guarantees));
        // The first append pushes a saved top-up bill without a number; the second call numbers it
        // with the fbd_surety_append- prefix and the org id, so the printed bill carries a number.
        appendService.append(guarantees);
        appendService.append(guarantees);
        print("append: top-up bill", BusinessDataServiceHelper.loadSingle("fbd_surety_append", "id",
                new QFilter("entry.debtbillid", "=", guarantee.getLong("id")).toArray()));
        print("validateBeforeRelease", releaseService.validateBeforeRelease(guarantees));
        // As with append, the first release pushes the release bill and the second numbers it.
        releaseService.release(guarantees);
        releaseService.release(guarantees);
        DynamicObject release = BusinessDataServiceHelper.loadSingle("fbd_suretyreleasebill", "id",
                new QFilter("entry.debtbillid", "=", guarantee.getLong("id")).toArray());
        print("release: release bill", release);
        // An unaudited release bill on the same deposit makes this check refuse the guarantee
        // until that bill is handled.
        print("validateBeforeRelease again", releaseService.validateBeforeRelease(guarantees));

        // The payment bill names the release bill as its source. It has to be stored before
        // writeBackPayBill, which finds the payment through that source.
        long payBill = save(bill("cas_paybill", "billno", "PAY-0001", "sourcebilltype", "fbd_suretyreleasebill",
                "sourcebillid", release.getLong("id"))).getLong("id");
        // Only release entries whose debtbillno is LG-0001 receive the payment bill.
        suretyService.writeBackPayBill("fbd_suretyreleasebill", release.getString("billno"), "LG-0001");
        print("writeBackPayBill: payment bill " + payBill + " on the release entries", load("fbd_suretyreleasebill", release.getLong("id")).get("entry"));
        // "claimed" is a settled status for a letter of guarantee, so the deposit's entry for the
        // guarantee turns settled.
        suretyService.updateDebtStatus(new SuretyDebtEntryStatusInfo(guarantee.getLong("id"), "gm_letterofguarantee", "claimed"));
        print("updateDebtStatus: the deposit's debt entries", load("fbd_suretybill", depositId).get("entry"));

        // From the interest date 2026-01-01 to 2026-07-20 is 200 actual days over 360, so 500 ×
        // 1.5 × 200 / 36,000 = 4.1666…, printed as 4.17 under the deposit's id.
        print("calIntForCdm: 500 repaid on 2026-07-20", suretyService.calIntForCdm(Collections.singletonList(
                new SuretyEntryIntInfo(depositId, date("2026-07-20"), new BigDecimal(500)))));
        print("getIsInterestRepay", suretyService.getIsInterestRepay(depositId));
        // cancelLink drops the guarantee's debt entry, so the entry list printed next no longer
        // holds it.
        suretyService.cancelLink(guarantees);
        print("cancelLink: the deposit's debt entries", load("fbd_suretybill", depositId).get("entry"));

        upgrade();
        feeBills(cny, usd);
    }

    private static void upgrade() {
        // The delimiter \A matches only at the start of input, so next() returns the whole script
        // as one string, which is executed as a single statement batch.
        DB.execute(DBRouteConst.TMC, new Scanner(SuretyServicesExample.class.getResourceAsStream("/fbd_attachmenttype.sql"),
                StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        // Two attachment types: 1 for cdm_payablebill with fenable "1", and 2 for lc_lettercredit
        // with "0".
        DB.executeBatch(DBRouteConst.TMC, "insert into t_fbd_attachmenttype(fid,fbillentity,fenable) values (?, ?, ?)",
                Arrays.asList(new Object[] { 1L, "cdm_payablebill", "1" }, new Object[] { 2L, "lc_lettercredit", "0" }));
        // Each type gets one entry row. Its operation nodes are a comma-led list, and its upload
        // flag is "1".
        DB.executeBatch(DBRouteConst.TMC, "insert into t_fbd_attatypeinfoentry(fid,fentryid,fatoperatenode,fismustupload) values (?, ?, ?, ?)",
                Arrays.asList(new Object[] { 1L, 11L, ",audit,pay", "1" }, new Object[] { 2L, 21L, ",audit", "1" }));
        IUpgradeService upgradeService = new OpBizRuleSetUpService();
        print("upgrade", upgradeService.afterExecuteSqlWithResult("1.0", "1", "tmc", "fbd_attachmenttype.sql").isSuccess());
        // The same script runs a second time to show whether a rerun also reports success. The
        // query after it lists the rule entries left after both runs.
        print("upgrade rerun", upgradeService.afterExecuteSqlWithResult("1.0", "1", "tmc", "fbd_attachmenttype.sql").isSuccess());
        // Each rule entry is joined to its rule set on fid to print the object type beside the
        // operation key, ordered by key.
        for (Row rule : DB.queryDataSet("rules", DBRouteConst.META, "select r.fobjecttypeid, e.foperationkey from t_meta_opbizruleset r"
                + " join t_meta_opbizrulesetentry e on e.fid = r.fid order by e.foperationkey")) {
            print("rule entry", rule.getString("fobjecttypeid") + " " + rule.getString("foperationkey"));
        }
    }

    private static void feeBills(long cny, long usd) {
        // The fee bill pays 800 CNY and is marked settled (issettle "1").
        long feeBill = save(bill("cfm_feebill", "billno", "FEE-0001", "currency", cny, "payamt", new BigDecimal(800), "issettle", "1")).getLong("id");
        AbstractPayBillWriteBackService payWriteBack = new Feebill2PayBillWriteBackService();
        PayBillWriteBackParam payParam = new PayBillWriteBackParam();
        payParam.getPayBillInfos().add(new PayBillWriteBackParam.PayBillInfo(1L, feeBill, cny, new BigDecimal(800)));
        payParam.getPayBillInfos().add(new PayBillWriteBackParam.PayBillInfo(2L, feeBill, cny, new BigDecimal(900)));
        payParam.getPayBillInfos().add(new PayBillWriteBackParam.PayBillInfo(3L, feeBill, usd, new BigDecimal(100)));
        // Payment bill 1 matches 800 CNY. Bill 2 exceeds 800, and bill 3 is in USD, so 2 and 3 are
        // expected among the refused.
        print("payment bills refused", payWriteBack.validate(payParam));
        // Chargeback sets issettle back to "0", which the printed fee bill shows.
        payWriteBack.chargeback(payParam);
        print("chargeback: fee bill", load("cfm_feebill", feeBill));

        // The negative pay amount makes this a refund, which receipt bills are checked against by
        // its absolute value, 500.
        long refund = save(bill("cfm_feebill", "billno", "FEE-0002", "currency", cny, "payamt", new BigDecimal(-500))).getLong("id");
        AbstractRecBillWriteBackService recWriteBack = new Feebill2RecBillWriteBackService();
        // 400 stays under the refund's 500, while the 600 on the next line exceeds it.
        print("receipt of 400", recWriteBack.validate(new RecBillWriteBackParam(new RecBillWriteBackParam.RecBillInfo(4L, refund, cny, new BigDecimal(400)))));
        print("receipt of 600", recWriteBack.validate(new RecBillWriteBackParam(new RecBillWriteBackParam.RecBillInfo(5L, refund, cny, new BigDecimal(600)))));
    }

    /**
     * Properties come as name-value pairs, with the names at even positions as Strings. An odd
     * count fails on the missing last value, and the bill stays in memory until saved.
     */
    private static DynamicObject bill(String entityName, Object... properties) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        for (int i = 0; i < properties.length; i += 2) {
            bill.set((String) properties[i], properties[i + 1]);
        }
        return bill;
    }

    /**
     * The new row joins the bill's entry collection and is stored only when the bill itself is
     * saved.
     */
    private static void row(DynamicObject bill, String entryName, Object... properties) {
        DynamicObject row = bill.getDynamicObjectCollection(entryName).addNew();
        for (int i = 0; i < properties.length; i += 2) {
            row.set((String) properties[i], properties[i + 1]);
        }
    }

    /**
     * Saves the single bill and returns the stored object, whose id the callers read.
     */
    private static DynamicObject save(DynamicObject bill) {
        return SaveServiceHelper.save(new DynamicObject[] { bill })[0];
    }

    private static DynamicObject load(String entityName, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entityName);
    }

    /**
     * Midnight of the given date in the system default zone.
     */
    private static Date date(String text) {
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static void print(String title, Object value) {
        System.out.println(title + ": " + value);
    }
}
