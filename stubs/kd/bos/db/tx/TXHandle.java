// Stand-in for the host platform: a transaction of its own; closed, it commits unless marked for rollback.
package kd.bos.db.tx;

import kd.bos.host.Db;

public class TXHandle implements AutoCloseable {
    private boolean rollback;
    private boolean closed;

    TXHandle() {
        Db.begin(true);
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
            Db.rollback();
        } else {
            Db.commit();
        }
    }
}
