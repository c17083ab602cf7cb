/*
 * Stand-in of the hosting business platform: starts transactions.
 */
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
