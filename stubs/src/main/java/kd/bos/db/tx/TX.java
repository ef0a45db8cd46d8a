// Stand-in of the platform: transactions on the embedded database.
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    /** Opens a transaction, or joins the open one. */
    public static TXHandle required() {
        return new TXHandle(false);
    }

    /** Opens a transaction; inside an open one it is a nested unit that rolls back alone. */
    public static TXHandle requiresNew() {
        return new TXHandle(true);
    }
}
