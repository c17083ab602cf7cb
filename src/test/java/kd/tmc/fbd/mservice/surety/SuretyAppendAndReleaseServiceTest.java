/*
 * Tests the top-up and release services on letters of guarantee linked to Fixture deposits. linked
 * builds the link from the deposit side, as debt entries, so the bill has no deposit rows of its
 * own. Validation tests step through one refused case per rule and read each message by bill id.
 * Push tests find the pushed bill by the debtbillid on its entry and call the service twice to see
 * the number appear.
 */
package kd.tmc.fbd.mservice.surety;

import static kd.tmc.fbd.Fixture.ORG;
import static kd.tmc.fbd.Fixture.bill;
import static kd.tmc.fbd.Fixture.bills;
import static kd.tmc.fbd.Fixture.deposit;
import static kd.tmc.fbd.Fixture.row;
import static kd.tmc.fbd.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class SuretyAppendAndReleaseServiceTest {

    private final ISuretyAppendService appendService = new SuretyAppendService();
    private final ISuretyReleaseService releaseService = new SuretyReleaseService();

    /** A saved letter of guarantee in the status, with a debt entry on each deposit. */
    private static DynamicObject linked(String billStatus, DynamicObject... deposits) {
        // The bill is saved first so that its id exists for the debt entries. Each deposit is then
        // saved again to store its new entry, and passing no deposits gives a bill with no link at
        // all.
        DynamicObject bill = save(bill("gm_letterofguarantee", "billno", "LG-A", "billstatus", billStatus));
        for (DynamicObject deposit : deposits) {
            row(deposit, "entry", "debtbillid", bill.getLong("id"), "debttype", "gm_letterofguarantee", "debtbillno", "LG-A");
            save(deposit);
        }
        return bill;
    }

    private static String message(java.util.Map<Long, String> errors, DynamicObject bill) {
        return errors.get(bill.getLong("id"));
    }

    private static DynamicObject pushed(String entityName, DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(entityName, "id", new QFilter("entry.debtbillid", "=", bill.getLong("id")).toArray());
    }

    @Test
    void validateBeforeAppendNeedsAnAuditedBillWithOneUsableDeposit() {
        // A bill in status A is refused. Two deposits, no deposit, a surety_ing deposit and a
        // disabled deposit each give their own message, while a surety_part deposit passes.
        DynamicObject saved = linked("A", deposit());
        assertEquals("单据非已审核状态，不允许追加保证金。", message(appendService.validateBeforeAppend(bills(saved)), saved));
        DynamicObject two = linked("C", deposit(), deposit());
        assertEquals("当前业务单据关联了多笔保证金存入单，不支持批量追加，请到担保管理应用下进行对应的业务操作。",
                message(appendService.validateBeforeAppend(bills(two)), two));
        DynamicObject none = linked("C");
        assertEquals("保证金存入单不存在，不允许追加保证金。", message(appendService.validateBeforeAppend(bills(none)), none));
        DynamicObject busy = linked("C", deposit("bizstatus", "surety_ing"));
        assertEquals("保证金非已存入或部分存出状态，不允许追加保证金。", message(appendService.validateBeforeAppend(bills(busy)), busy));
        DynamicObject disabled = linked("C", deposit("enable", false));
        assertEquals("保证金状态已禁用，不允许追加保证金。", message(appendService.validateBeforeAppend(bills(disabled)), disabled));
        assertTrue(appendService.validateBeforeAppend(bills(linked("C", deposit("bizstatus", "surety_part")))).isEmpty());
    }

    @Test
    void appendPushesASavedTopUpBillAndNumbersItOnTheNextCall() {
        DynamicObject deposit = deposit();
        DynamicObject bill = linked("C", deposit);
        appendService.append(bills(bill));
        DynamicObject topUp = pushed("fbd_surety_append", bill);
        assertEquals(deposit.getLong("id"), topUp.getLong("suretybill"));
        // The first push leaves the top-up bill saved in status A with an empty number.
        assertEquals("A", topUp.getString("billstatus"));
        assertEquals("", topUp.getString("billno"));
        appendService.append(bills(bill));
        // The second call numbers the bill with the entity name, a hyphen and ORG. Only the
        // deposit carries ORG, since linked gives the bill no org.
        assertTrue(pushed("fbd_surety_append", bill).getString("billno").startsWith("fbd_surety_append-" + ORG));
    }

    @Test
    void validateBeforeReleaseNeedsAClosedAuditedBillWithOneUsableDepositAndNoOpenRelease() {
        DynamicObject open = save(bill("cfm_creditlimit", "billstatus", "C", "isclose", false));
        // The credit limit is open and has no deposit; the message is about the open limit, so the
        // closed check comes before the deposit lookup.
        assertEquals("授信未关闭，不能存出保证金。", message(releaseService.validateBeforeRelease(bills(open)), open));
        DynamicObject saved = linked("A", deposit());
        assertEquals("单据非已审核状态，不允许存出保证金。", message(releaseService.validateBeforeRelease(bills(saved)), saved));
        DynamicObject two = linked("C", deposit(), deposit());
        assertEquals("当前业务单据关联了多笔保证金存入单，不支持批量存出，请到担保管理应用下进行对应的业务操作。",
                message(releaseService.validateBeforeRelease(bills(two)), two));
        DynamicObject none = linked("C");
        assertEquals("保证金存入单不存在，不允许存出保证金。", message(releaseService.validateBeforeRelease(bills(none)), none));
        DynamicObject ended = linked("C", deposit("bizstatus", "surety_end"));
        assertEquals("保证金非已存入或部分存出状态，不允许存出保证金。", message(releaseService.validateBeforeRelease(bills(ended)), ended));
        DynamicObject disabled = linked("C", deposit("enable", false));
        assertEquals("保证金状态已禁用，不允许存出保证金。", message(releaseService.validateBeforeRelease(bills(disabled)), disabled));
        DynamicObject deposit = deposit();
        DynamicObject bill = linked("C", deposit);
        assertTrue(releaseService.validateBeforeRelease(bills(bill)).isEmpty());
        // A release bill on the same deposit in status B, saved after the check above passed,
        // makes the next check refuse the bill.
        save(bill("fbd_suretyreleasebill", "suretybill", deposit.getLong("id"), "billstatus", "B"));
        assertEquals("存在未审核的存出单，请先操作前序单据。", message(releaseService.validateBeforeRelease(bills(bill)), bill));
    }

    @Test
    void releasePushesASavedReleaseBillAndNumbersItOnTheNextCall() {
        DynamicObject deposit = deposit();
        DynamicObject bill = linked("C", deposit);
        releaseService.release(bills(bill));
        DynamicObject release = pushed("fbd_suretyreleasebill", bill);
        assertEquals(deposit.getLong("id"), release.getLong("suretybill"));
        // The release entry carries the debttype of the deposit's debt entry.
        assertEquals("gm_letterofguarantee", release.getDynamicObjectCollection("entry").get(0).getString("debttype"));
        releaseService.release(bills(bill));
        assertTrue(pushed("fbd_suretyreleasebill", bill).getString("billno").startsWith("fbd_suretyreleasebill-" + ORG));
    }
}
