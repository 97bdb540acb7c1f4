// Stand-in for the platform: the compare operators of a filter.
package kd.bos.orm.query;

public final class QCP {

    public static final String equals = "=";
    public static final String large_equals = ">=";
    public static final String less_equals = "<=";
    public static final String in = "in";

    private QCP() {
    }
}
