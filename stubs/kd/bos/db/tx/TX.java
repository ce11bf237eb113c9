// Stand-in for the host platform: opens transactions of their own (of the store and the H2 database).
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        // The name is ignored.
        return new TXHandle();
    }

    /** Runs the work once the open transaction commits (not at all if it rolls back); at once outside one. */
    public static void afterCommit(Runnable work) {
        kd.bos.host.Db.afterCommit(work);
    }
}
