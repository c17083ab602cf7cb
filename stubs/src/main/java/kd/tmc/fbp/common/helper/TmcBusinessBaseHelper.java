/*
 * Replacement of the treasury platform library: exchange rates and id lists.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class TmcBusinessBaseHelper {

    /** The rate of the latest stored bd_exrate in force on the date, or null when there is none. */
    public static BigDecimal getExchangeRate(Long fromCurrencyId, Long toCurrencyId, Long orgId, Date date) {
        QFilter filter = new QFilter("fromcurrency", "=", fromCurrencyId).and("tocurrency", "=", toCurrencyId);
        DynamicObject latest = null;
        for (DynamicObject rate : TmcDataServiceHelper.load("bd_exrate", "excval,effectdate", filter.toArray())) {
            if (!rate.getDate("effectdate").after(date)
                    && (latest == null || rate.getDate("effectdate").after(latest.getDate("effectdate")))) {
                latest = rate;
            }
        }
        return latest == null ? null : latest.getBigDecimal("excval");
    }

    public static String idListToString(List<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
