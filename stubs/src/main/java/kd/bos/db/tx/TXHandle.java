// Stand-in of the platform: an open transaction; close commits it unless it was marked for rollback.
package kd.bos.db.tx;

import java.sql.Savepoint;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private final Savepoint savepoint;
    private boolean rollback;
    private boolean closed;

    TXHandle(boolean newUnit) {
        this.savepoint = DB.begin(newUnit);
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            DB.end(savepoint, rollback);
        }
    }
}
