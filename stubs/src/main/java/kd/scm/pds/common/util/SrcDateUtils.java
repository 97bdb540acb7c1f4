// Stand-in for the sibling library: date helpers.
package kd.scm.pds.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SrcDateUtils {

    /** The date moved by the seconds (negative: earlier). */
    public static Date addDateBySeconds(Date date, int seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }

    /** The latest date a field holds: 9999-12-31. */
    public static Date getMaxDate() {
        return new GregorianCalendar(9999, 11, 31).getTime();
    }

    /** The date moved by that many days. */
    public static Date getDateByOffsetDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
