/*
 * Replacement of the treasury platform library: terms between dates.
 */
package kd.tmc.fbp.common.helper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import kd.tmc.fbp.common.util.DateUtils;

public class TermHelper {

    /** The days from start to end as "<n>d", never below "0d". */
    public static String callTermLargeEqualZore(Date start, Date end) {
        long millis = DateUtils.truncateDate(end).getTime() - DateUtils.truncateDate(start).getTime();
        return Math.max(0L, Math.round(millis / (double) TimeUnit.DAYS.toMillis(1))) + "d";
    }
}
