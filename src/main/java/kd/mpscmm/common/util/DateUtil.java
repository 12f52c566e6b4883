/*
 * truncateToDay zeroes hours, minutes, seconds and milliseconds in the JVM default time zone, so
 * 14:35:10.250 becomes 00:00:00.000 on the same day.
 */
package kd.mpscmm.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /** 截取到当天零点，null 返回 null */
    public static Date truncateToDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
