// Stand-in for the host platform: a transaction; closed, it commits unless marked for rollback.
package kd.bos.db.tx;

import kd.bos.host.Db;
import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot;
    private boolean rollback;
    private boolean closed;

    TXHandle() {
        this.snapshot = Store.snapshot();
        Db.begin();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (rollback) {
            Store.restore(snapshot);
            Db.rollback();
        } else {
            Db.commit();
        }
    }
}
