// Stand-in for the sibling library: date helpers.
package kd.scm.pds.common.util;

import java.util.Date;
import java.util.GregorianCalendar;

public class SrcDateUtils {

    /** The latest date a field holds: 9999-12-31. */
    public static Date getMaxDate() {
        return new GregorianCalendar(9999, 11, 31).getTime();
    }
}
