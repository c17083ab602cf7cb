/*
 * Stand-in of the hosting business platform: starts transactions. The one started last on a thread
 * takes in the databases that this thread's SQL uses until it is closed.
 */
package kd.bos.db.tx;

public class TX {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        CURRENT.set(handle);
        return handle;
    }

    public static TXHandle current() {
        return CURRENT.get();
    }

    static void end() {
        CURRENT.remove();
    }
}
