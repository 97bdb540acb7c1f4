// Stand-in for the platform: the server's clock; the setting -Dclock=yyyy-MM-dd HH:mm:ss gives its start (runs on
// seeded dates) and it runs on from there, from the first reading of that setting; else it is the machine's.
package kd.bos.servicehelper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.stub.Values;

public class TimeServiceHelper {

    private static String setting;

    private static long since;

    public static synchronized Date now() {
        String clock = System.getProperty("clock");
        if (clock != null && !clock.equals(setting)) {
            since = System.currentTimeMillis();
        }
        setting = clock;
        return clock == null ? new Date() : new Date(Values.toDate(clock).getTime() + System.currentTimeMillis() - since);
    }

    public static Date today() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
