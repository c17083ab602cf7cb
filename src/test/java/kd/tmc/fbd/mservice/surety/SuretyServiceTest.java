/*
 * Tests SuretyService against deposits and business bills built with Fixture. guarantee and
 * creditLimit save bills whose entry_surety rows name given deposits, which gives generate,
 * confirm and cancelLink something to link. Results are read back from the store, not from the
 * objects passed in. The amounts rest on Fixture's 7 CNY per USD and a default deposit's 500
 * unused USD.
 */
package kd.tmc.fbd.mservice.surety;

import static kd.tmc.fbd.Fixture.BANK;
import static kd.tmc.fbd.Fixture.CNY;
import static kd.tmc.fbd.Fixture.ORG;
import static kd.tmc.fbd.Fixture.USD;
import static kd.tmc.fbd.Fixture.assertAmount;
import static kd.tmc.fbd.Fixture.bill;
import static kd.tmc.fbd.Fixture.bills;
import static kd.tmc.fbd.Fixture.date;
import static kd.tmc.fbd.Fixture.deposit;
import static kd.tmc.fbd.Fixture.entries;
import static kd.tmc.fbd.Fixture.entry;
import static kd.tmc.fbd.Fixture.load;
import static kd.tmc.fbd.Fixture.row;
import static kd.tmc.fbd.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.model.surety.SuretyDebtEntryStatusInfo;
import kd.tmc.fbp.common.model.surety.SuretyEntryIntInfo;

class SuretyServiceTest {

    private final ISuretyService service = new SuretyService();

    /** A saved CNY letter of guarantee of the amount with one deposit row per deposit. */
    private static DynamicObject guarantee(int amount, DynamicObject... deposits) {
        // bizstatus "claimed" is a settled status for gm_letterofguarantee, so generate marks this
        // bill's debt entries settled.
        DynamicObject bill = bill("gm_letterofguarantee", "billno", "LG", "org", ORG, "currency", CNY, "amount", amount,
                "finorginfo", BANK, "billstatus", "C", "bizstatus", "claimed");
        for (DynamicObject deposit : deposits) {
            // Each row names only the deposit and USD as its currency, with no amount.
            row(bill, "entry_surety", "suretybill", deposit.getLong("id"), "suretycurrency", USD);
        }
        return save(bill);
    }

    private static DynamicObject creditLimit(boolean closed, DynamicObject... deposits) {
        DynamicObject bill = bill("cfm_creditlimit", "number", "CL", "org", ORG, "currency", CNY, "amount", 300,
                "isclose", closed, "billstatus", "C");
        for (DynamicObject deposit : deposits) {
            // Credit-limit rows are entered by hand (suretysource "hand"); generate links them
            // through the deposit's entry_credit rather than its debt entries.
            row(bill, "entry_surety", "suretybill", deposit.getLong("id"), "suretysource", "hand");
        }
        return save(bill);
    }

    private static DynamicObject linkedDeposit(DynamicObject creditLimit) {
        return BusinessDataServiceHelper.loadSingle("fbd_suretybill", "id",
                new QFilter("entry_credit.creditbillid", "=", creditLimit.getLong("id")).toArray());
    }

    private static DynamicObject draftType(String settlementType) {
        return save(bill("cdm_draftbilltype", "settlementtype", settlementType));
    }

    @Test
    void validateBeforeGenerateRefusesTwoRowsAndBusyDeposits() {
        DynamicObject twoRows = guarantee(5000, deposit(), deposit());
        // Two rows are refused for a letter of guarantee, and so is a surety_ing deposit. A single
        // row on a deposited deposit passes.
        assertEquals("只能关联一笔保证金。", service.validateBeforeGenerate(bills(twoRows)).get(twoRows.getLong("id")));
        DynamicObject busy = guarantee(5000, deposit("bizstatus", "surety_ing"));
        assertEquals("该笔保证金存入中或已全部存出，请重新选择保证金存入单。", service.validateBeforeGenerate(bills(busy)).get(busy.getLong("id")));
        assertTrue(service.validateBeforeGenerate(bills(guarantee(5000, deposit()))).isEmpty());
        DynamicObject draft = save(bill("cdm_payablebill"));
        row(draft, "entry_surety", "suretybill", deposit().getLong("id"));
        row(draft, "entry_surety", "suretybill", deposit().getLong("id"));
        // The draft's two rows are added after its save and never stored, so the check works from
        // the object passed in, and a payable draft may have two.
        assertTrue(service.validateBeforeGenerate(bills(draft)).isEmpty());
    }

    @Test
    void validateBeforeGenerateRefusesADepositThatAnotherOpenCreditLimitHolds() {
        DynamicObject shared = deposit();
        DynamicObject other = creditLimit(false, shared);
        service.generate(bills(other), null);
        DynamicObject mine = creditLimit(false, shared);
        // The deposit is already held by the open limit "other", so "mine" is refused while
        // "other" itself passes. Once "other" is closed and saved, "mine" passes.
        assertEquals("额度保证金已被其它单据关联，请更换。", service.validateBeforeGenerate(bills(mine)).get(mine.getLong("id")));
        assertTrue(service.validateBeforeGenerate(bills(other)).isEmpty());
        other.set("isclose", true);
        save(other);
        assertTrue(service.validateBeforeGenerate(bills(mine)).isEmpty());
    }

    @Test
    void generateCapsEachLinkAtTheConvertedSurplusAndReplacesOldLinks() {
        DynamicObject old = deposit();
        DynamicObject capped = deposit();
        DynamicObject bill = guarantee(4000, old);
        service.generate(bills(bill), null);
        assertEquals(1, entries(old).size());
        assertEquals("settled", entry(old, bill).getString("suretystatus"));

        // Only in memory: the bill now names "capped" instead of "old", and generate reads this
        // row.
        bill.getDynamicObjectCollection("entry_surety").get(0).set("suretybill", capped.getLong("id"));
        DynamicObject small = guarantee(3000, capped);
        service.generate(bills(bill, small), null);
        assertTrue(entries(old).isEmpty());
        // Each link is capped on its own at 500 × 7 = 3,500 CNY, so 4,000 falls to 3,500 and 3,000
        // stays. "old" loses its entry because the bill's links are replaced.
        assertAmount(3500, entry(capped, bill).getBigDecimal("suretyamount"));
        assertAmount(3000, entry(capped, small).getBigDecimal("suretyamount"));

        DynamicObject unlisted = save(bill("cas_recbill", "org", ORG));
        row(unlisted, "entry_surety", "suretybill", old.getLong("id"));
        service.generate(bills(unlisted), null);
        // A receipt bill is not among the kinds that generate links, so its row adds no entry to
        // "old".
        assertTrue(entries(old).isEmpty());
    }

    @Test
    void generateRaisesALetterOfCreditsDebtByItsUpperScale() {
        DynamicObject deposit = deposit();
        DynamicObject letter = bill("lc_lettercredit", "billno", "LC", "org", ORG, "currency", CNY, "amount", 1000000,
                "amountscaleupper", 10, "totalsuretymoney", 50000, "finorginfo", BANK);
        row(letter, "entry_surety", "suretybill", deposit.getLong("id"), "suretycurrency", CNY);
        service.generate(bills(save(letter)), null);
        // Debt amount is 1,000,000 × (1 + 10/100) = 1,100,000, and the surety amount is the
        // letter's totalsuretymoney of 50,000.
        assertAmount(1100000, entry(deposit, letter).getBigDecimal("debtamt"));
        assertAmount(50000, entry(deposit, letter).getBigDecimal("suretyamount"));
    }

    @Test
    void generateGivesAPayableDraftWithoutRowsTheDepositsOfItsApplication() {
        DynamicObject application = bill("cdm_payablebill_ap_manual", "billno", "AP");
        DynamicObject detail = row(application, "entryentity");
        save(application);
        DynamicObject deposit = deposit();
        row(deposit, "entry", "debtbillid", application.getLong("id"), "debttype", "cdm_payablebill_ap_manual", "applybillno", "AP");
        save(deposit);
        // The draft has no deposit rows. Its sourcebillid is a detail row of the application, so
        // generate finds the application's deposit through that row and links the draft for its
        // suretymoney of 800.
        DynamicObject draft = save(bill("cdm_payablebill", "billno", "PB", "org", ORG, "currency", CNY, "amount", 2000,
                "suretymoney", 800, "sourcebillid", detail.getLong("id")));
        service.generate(bills(draft), null);
        assertAmount(800, entry(deposit, draft).getBigDecimal("suretyamount"));
        // The deposit now holds two entries, the application's and the draft's.
        assertEquals(2, entries(deposit).size());
    }

    @Test
    void generateGivesAnEditedManualApplicationOneEntryPerValidDetailRow() {
        DynamicObject deposit = deposit();
        DynamicObject application = bill("cdm_payablebill_ap_manual", "billno", "AP", "org", ORG, "currency", CNY, "amount", 300,
                "iseditsuretyamount", true, "draftbilltype", draftType("1").getLong("id"));
        row(application, "entryentity", "amount", 100, "entry_suretyamount", 10, "finorginfo", BANK);
        row(application, "entryentity", "amount", 200, "entry_suretyamount", 20, "finorginfo", BANK);
        // The third detail row is invalid, so only 10 and 20 become entries. The counterparty
        // comes from the row's finorginfo.
        row(application, "entryentity", "amount", 400, "entry_suretyamount", 40, "invalid", true);
        row(application, "entry_surety", "suretybill", deposit.getLong("id"), "suretycurrency", USD);
        service.generate(bills(save(application)), null);
        assertEquals(Arrays.asList(10, 20), entries(deposit).stream()
                .map(e -> e.getBigDecimal("suretyamount").intValue()).collect(Collectors.toList()));
        assertEquals(BANK, entries(deposit).get(0).getLong("counterparty"));
    }

    @Test
    void generateForACreditLimitReplacesItsLinksAndMakesADepositForARowWithoutOne() {
        DynamicObject kept = deposit();
        DynamicObject limit = creditLimit(false, kept);
        service.generate(bills(limit), null);
        assertEquals(1, load("fbd_suretybill", kept.getLong("id")).getDynamicObjectCollection("entry_credit").size());

        limit.getDynamicObjectCollection("entry_surety").clear();
        // The old row is replaced by one with no deposit. Generate removes the link from "kept"
        // and makes a new deposit for the row, in status A, disabled, for the row's 300.
        row(limit, "entry_surety", "suretycurrency", CNY, "suretyamount", 300, "suretysource", "hand");
        service.generate(bills(limit), null);
        assertTrue(load("fbd_suretybill", kept.getLong("id")).getDynamicObjectCollection("entry_credit").isEmpty());
        DynamicObject made = linkedDeposit(limit);
        assertEquals("A", made.getString("billstatus"));
        assertFalse(made.getBoolean("enable"));
        assertAmount(300, made.getBigDecimal("amount"));
    }

    @Test
    void validateBeforeConfirmChecksSingleDepositAcceptorAndLetterOfCreditGuarantee() {
        DynamicObject linked = guarantee(5000, deposit());
        service.generate(bills(linked), null);
        // A bill that already has a generated deposit is refused.
        assertEquals("已经存在生成的保证金单据。", service.validateBeforeConfirm(bills(linked)).get(linked.getLong("id")));
        for (String settlementType : new String[] { "5", "6" }) {
            DynamicObject draft = save(bill("cdm_payablebill", "draftbilltype", draftType(settlementType).getLong("id")));
            // Settlement types 5 and 6 require an acceptor, so a draft without accepterfinorg is
            // refused and one with it passes.
            assertEquals("开票存入保证金请先填写承兑人全称。", service.validateBeforeConfirm(bills(draft)).get(draft.getLong("id")));
        }
        DynamicObject accepted = save(bill("cdm_payablebill", "draftbilltype", draftType("6").getLong("id"), "accepterfinorg", BANK));
        assertTrue(service.validateBeforeConfirm(bills(accepted)).isEmpty());
        String refused = "只有担保方式包含保证金，且保证金比例大于0，才允许存入保证金。";
        DynamicObject noDeposit = save(bill("lc_lettercredit", "guarantee", ",1", "promisrate", 10));
        assertEquals(refused, service.validateBeforeConfirm(bills(noDeposit)).get(noDeposit.getLong("id")));
        DynamicObject noRate = save(bill("lc_lettercredit", "guarantee", ",1,4", "promisrate", 0));
        assertEquals(refused, service.validateBeforeConfirm(bills(noRate)).get(noRate.getLong("id")));
        // A guarantee list without 4 is refused, and so is a rate of 0. Only ",1,4" with rate 10
        // passes.
        assertTrue(service.validateBeforeConfirm(bills(save(bill("lc_lettercredit", "guarantee", ",1,4", "promisrate", 10)))).isEmpty());
    }

    @Test
    void confirmNumbersEnablesAndStartsTheSavedDepositsOfTheBill() {
        DynamicObject bill = guarantee(5000);
        DynamicObject deposit = deposit("billstatus", "A", "enable", false, "bizstatus", null);
        // The deposit is unaudited, disabled and without bizstatus, and it links to the bill only
        // through its debt entry.
        row(deposit, "entry", "debtbillid", bill.getLong("id"));
        save(deposit);
        service.confirm(bills(bill), null);
        DynamicObject confirmed = load("fbd_suretybill", deposit.getLong("id"));
        assertTrue(confirmed.getBoolean("enable"));
        assertEquals("surety_ing", confirmed.getString("bizstatus"));
        // Confirm enables the deposit, starts it as surety_ing and numbers it with the entity
        // name, a hyphen and ORG.
        assertTrue(confirmed.getString("billno").startsWith("fbd_suretybill-" + ORG));
    }

    @Test
    void confirmBuildsADepositFromAStoredPayableDraftWithoutOne() {
        DynamicObject draft = save(bill("cdm_payablebill", "billno", "PB", "org", ORG, "currency", CNY, "amount", 2000, "suretymoney", 800,
                "finorginfo", BANK, "draftbilltype", draftType("1").getLong("id"), "issuedate", date("2026-01-01"),
                "draftbillexpiredate", date("2026-07-01")));
        service.confirm(bills(draft), null);
        DynamicObject deposit = BusinessDataServiceHelper.loadSingle("fbd_suretybill", "id",
                new QFilter("entry.debtbillid", "=", draft.getLong("id")).toArray());
        assertTrue(deposit.getBoolean("enable"));
        assertEquals("surety_ing", deposit.getString("bizstatus"));
        assertAmount(800, deposit.getBigDecimal("amount"));
        // 2026-01-01 to 2026-07-01 is 31 + 28 + 31 + 30 + 31 + 30 = 181 days, which is stored as
        // "181d".
        assertEquals("181d", deposit.getString("term"));
        assertAmount(800, entry(deposit, draft).getBigDecimal("suretyamount"));
    }

    @Test
    void confirmForACreditLimitWithoutDepositBuildsOneAndMarksTheLimit() {
        DynamicObject limit = creditLimit(false);
        service.confirm(bills(limit), null);
        DynamicObject deposit = linkedDeposit(limit);
        assertTrue(deposit.getBoolean("enable"));
        assertAmount(300, deposit.getBigDecimal("amount"));
        // The limit has no deposit rows, so confirm builds an enabled deposit of its 300 and sets
        // issurety on the stored limit.
        assertTrue(load("cfm_creditlimit", limit.getLong("id")).getBoolean("issurety"));
    }

    @Test
    void unConfirmValidateRefusesBillsWithAnEnabledDeposit() {
        DynamicObject linked = guarantee(5000, deposit());
        service.generate(bills(linked), null);
        DynamicObject free = guarantee(5000);
        Map<Long, String> errors = service.unConfirmValidate(bills(linked, free));
        assertEquals("已存在下游保证金单据。", errors.get(linked.getLong("id")));
        // Only the generated link counts; the bill without a deposit gets no key at all.
        assertEquals(1, errors.size());
    }

    @Test
    void cancelLinkRemovesTheBillsLinksFromTheirDeposits() {
        DynamicObject deposit = deposit();
        DynamicObject bill = guarantee(5000, deposit);
        DynamicObject limit = creditLimit(false, deposit);
        service.generate(bills(bill), null);
        service.generate(bills(limit), null);
        service.cancelLink(bills(bill, limit));
        DynamicObject stored = load("fbd_suretybill", deposit.getLong("id"));
        // The deposit is linked both as a debt entry and through entry_credit, and cancelLink
        // clears both.
        assertTrue(stored.getDynamicObjectCollection("entry").isEmpty());
        assertTrue(stored.getDynamicObjectCollection("entry_credit").isEmpty());
    }

    @Test
    void calIntForCdmGivesTheInterestOfTheRepaidAmountPerDeposit() {
        long rated = deposit("intdate", date("2026-01-01"), "rate", new BigDecimal("3.6")).getLong("id");
        long unrated = deposit("intdate", date("2026-01-01")).getLong("id");
        Map<Long, BigDecimal> interest = service.calIntForCdm(Arrays.asList(
                new SuretyEntryIntInfo(rated, date("2026-04-11"), new BigDecimal(1000)),
                new SuretyEntryIntInfo(unrated, date("2026-04-11"), new BigDecimal(1000))));
        // 2026-01-01 to 2026-04-11 is 100 days, so 1,000 × 3.6 × 100 / 36,000 = 10.00. The deposit
        // without a rate gets no key.
        assertEquals(new BigDecimal("10.00"), interest.get(rated));
        assertFalse(interest.containsKey(unrated));
    }

    @Test
    void getIsInterestRepayOnlyForAnExistingDepositWithoutRevenue() {
        assertTrue(service.getIsInterestRepay(deposit("revenueway", "norevenue").getLong("id")));
        assertFalse(service.getIsInterestRepay(deposit("revenueway", "interest").getLong("id")));
        // -1 names no deposit, so the result is false.
        assertFalse(service.getIsInterestRepay(-1L));
    }

    @Test
    void writeBackPayBillSetsThePaymentOnTheMatchingReleaseEntries() {
        DynamicObject release = bill("fbd_suretyreleasebill", "billno", "RB-WB");
        DynamicObject matching = row(release, "entry", "debtbillno", "LG-WB1");
        DynamicObject other = row(release, "entry", "debtbillno", "LG-WB2");
        save(release);
        long payBill = save(bill("cas_paybill", "sourcebilltype", "fbd_suretyreleasebill", "sourcebillid", release.getLong("id"))).getLong("id");
        service.writeBackPayBill("fbd_suretyreleasebill", "RB-WB", "LG-WB1");
        DynamicObject stored = load("fbd_suretyreleasebill", release.getLong("id"));
        assertEquals(payBill, stored.getDynamicObjectCollection("entry").get(0).getLong("paybill"));
        // Only the entry whose debtbillno matches LG-WB1 gets the payment bill; the other entry
        // keeps null.
        assertNull(stored.getDynamicObjectCollection("entry").get(1).get("paybill"));
    }

    @Test
    void updateDebtStatusSettlesOrReopensTheMatchingEntries() {
        long draft = save(bill("cdm_payablebill")).getLong("id");
        DynamicObject deposit = deposit();
        row(deposit, "entry", "debtbillid", draft, "debttype", "cdm_payablebill");
        row(deposit, "entry", "debtbillid", draft, "debttype", "lc_lettercredit");
        save(deposit);
        DynamicObject release = bill("fbd_suretyreleasebill");
        row(release, "entry", "debtbillid", draft, "debttype", "cdm_payablebill");
        save(release);
        service.updateDebtStatus(new SuretyDebtEntryStatusInfo(draft, "cdm_payablebill", "payoffed"));
        // Only the entry whose debttype matches is changed, and "payoffed" is a settled status for
        // cdm_payablebill. The release bill's matching entry changes the same way.
        assertEquals("settled", entries(deposit).get(0).getString("suretystatus"));
        assertNull(entries(deposit).get(1).getString("suretystatus"));
        assertEquals("settled", load("fbd_suretyreleasebill", release.getLong("id")).getDynamicObjectCollection("entry").get(0).getString("suretystatus"));
        service.updateDebtStatus(new SuretyDebtEntryStatusInfo(draft, "cdm_payablebill", "registered"));
        // "registered" is not a settled status for a payable draft, so the entry reopens to
        // guaranting.
        assertEquals("guaranting", entries(deposit).get(0).getString("suretystatus"));
    }
}
