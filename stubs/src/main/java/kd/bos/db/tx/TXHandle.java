// Stand-in for the platform: an open transaction; closed after markRollback it puts the store back
// as it was when the transaction began, otherwise it keeps the changes.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.stub.Store;

public class TXHandle implements AutoCloseable {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /** The transaction this one joined (required inside an open one), else null. */
    private final TXHandle joined;
    private final Object snapshot;
    private boolean rollback;

    private TXHandle(TXHandle joined) {
        this.joined = joined;
        this.snapshot = joined == null ? Store.snapshot() : null;
    }

    static TXHandle open(boolean requiresNew) {
        Deque<TXHandle> open = OPEN.get();
        TXHandle outer = open.peek();
        TXHandle handle = new TXHandle(requiresNew || outer == null ? null : outer.joined == null ? outer : outer.joined);
        open.push(handle);
        return handle;
    }

    public void markRollback() {
        (joined == null ? this : joined).rollback = true;
    }

    @Override
    public void close() {
        OPEN.get().remove(this);
        if (joined == null && rollback) {
            Store.restore(snapshot);
        }
    }
}
