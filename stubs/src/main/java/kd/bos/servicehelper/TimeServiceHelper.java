// Stand-in for the platform: the server's clock; the setting -Dclock=yyyy-MM-dd HH:mm:ss fixes it (runs on
// seeded dates), else it is the machine's.
package kd.bos.servicehelper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.stub.Values;

public class TimeServiceHelper {

    public static Date now() {
        String clock = System.getProperty("clock");
        return clock == null ? new Date() : Values.toDate(clock);
    }

    public static Date today() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
