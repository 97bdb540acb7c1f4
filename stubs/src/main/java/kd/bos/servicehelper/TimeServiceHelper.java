// Stand-in for the platform: the server's clock.
package kd.bos.servicehelper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }

    public static Date today() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
