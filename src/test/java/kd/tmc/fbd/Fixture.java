/*
 * Seeds the tests' store once per JVM, when the class first loads. The static fields save an org,
 * two currencies and a bank, and the static block then sets the user and a 7 CNY per USD rate.
 * bill, row and fill build objects from name-value pairs, and deposit gives a ready deposit that
 * tests adjust. entries, entry and assertAmount read back and compare what the services stored.
 */
package kd.tmc.fbd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds the platform stand-in's store as a host would: an org, two currencies at 7 CNY a USD, a bank. */
public final class Fixture {

    /**
     * Static fields initialise in text order before the static block, so these four saves run
     * before the user id is set on the request context.
     */
    public static final long ORG = save(bill("bos_org", "name", "Org")).getLong("id");
    public static final long CNY = save(bill("bd_currency", "number", "CNY")).getLong("id");
    public static final long USD = save(bill("bd_currency", "number", "USD")).getLong("id");
    public static final long BANK = save(bill("bd_finorginfo", "name", "Bank")).getLong("id");

    static {
        RequestContext.get().setCurrUserId(7L);
        // At 7, a default deposit's 500 unused USD are worth 3,500 CNY, the cap the generate tests
        // check.
        save(bill("bd_exrate", "fromcurrency", USD, "tocurrency", CNY, "excval", new BigDecimal(7), "effectdate", date("2026-01-01")));
    }

    private Fixture() {
    }

    public static DynamicObject bill(String entityName, Object... properties) {
        return fill(new DynamicObject(EntityMetadataCache.getDataEntityType(entityName)), properties);
    }

    public static DynamicObject row(DynamicObject bill, String entryName, Object... properties) {
        return fill(bill.getDynamicObjectCollection(entryName).addNew(), properties);
    }

    private static DynamicObject fill(DynamicObject object, Object... properties) {
        for (int i = 0; i < properties.length; i += 2) {
            // Integer values become BigDecimal so that tests can write amounts as plain ints. Long
            // ids, booleans, dates, strings and nulls pass unchanged.
            object.set((String) properties[i], properties[i + 1] instanceof Integer ? new BigDecimal((Integer) properties[i + 1]) : properties[i + 1]);
        }
        return object;
    }

    public static DynamicObject save(DynamicObject bill) {
        return SaveServiceHelper.save(new DynamicObject[] { bill })[0];
    }

    public static DynamicObject load(String entityName, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entityName);
    }

    public static Date date(String text) {
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** A saved, audited, deposited and enabled USD deposit of 1,000 with 500 unused, changed by the properties. */
    public static DynamicObject deposit(Object... properties) {
        // The properties are filled after the defaults, so they override them; passing null, as
        // the confirm test does for bizstatus, clears a default.
        return save(fill(bill("fbd_suretybill", "org", ORG, "finorginfo", BANK, "currency", USD, "amount", 1000, "surplusamount", 500,
                "billstatus", "C", "bizstatus", "surety_done", "enable", true), properties));
    }

    /** The debt entries of the stored deposit. */
    public static DynamicObjectCollection entries(DynamicObject deposit) {
        return load("fbd_suretybill", deposit.getLong("id")).getDynamicObjectCollection("entry");
    }

    /** The stored deposit's debt entry for the bill, or null. */
    public static DynamicObject entry(DynamicObject deposit, DynamicObject bizBill) {
        // Matches on debtbillid alone, so when one bill has two entries, the first in stored order
        // is returned.
        return entries(deposit).stream().filter(e -> e.getLong("debtbillid") == bizBill.getLong("id")).findFirst().orElse(null);
    }

    public static void assertAmount(long expected, BigDecimal actual) {
        // compareTo ignores scale, so 3500 and 3500.00 count as equal.
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(actual), "amount " + actual);
    }

    public static DynamicObject[] bills(DynamicObject... bills) {
        return bills;
    }
}
