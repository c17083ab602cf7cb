/*
 * Replacement of the treasury platform library: dates without their time of day.
 */
package kd.tmc.fbp.common.util;

import java.time.ZoneId;
import java.util.Date;

public class DateUtils {

    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    public static Date truncateDate(Date date) {
        ZoneId zone = ZoneId.systemDefault();
        return Date.from(date.toInstant().atZone(zone).toLocalDate().atStartOfDay(zone).toInstant());
    }
}
