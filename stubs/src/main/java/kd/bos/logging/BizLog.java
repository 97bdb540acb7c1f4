// Stand-in for the platform: the business trace log; nothing is kept.
package kd.bos.logging;

public class BizLog {

    public static void log(String message) {
        // the trace log is not kept here
    }
}
