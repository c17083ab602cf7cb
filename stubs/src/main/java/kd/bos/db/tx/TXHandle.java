/*
 * Stand-in of the hosting business platform: the handle of a transaction. The stand-in's store and
 * databases commit each call at once, so closing it has nothing to do.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
