// Stand-in for the platform: opens a transaction over the store (required joins an open one).
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return TXHandle.open(false);
    }

    public static TXHandle requiresNew() {
        return TXHandle.open(true);
    }
}
