/*
 * Stand-in of the hosting business platform: the handle of a transaction. Closing it commits the
 * SQL run on its databases, or rolls it back once it is marked for rollback; the stand-in's store
 * still commits each call at once.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {

    private final List<Connection> connections = new ArrayList<>();

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void join(Connection connection) throws SQLException {
        if (!connections.contains(connection)) {
            connection.setAutoCommit(false);
            connections.add(connection);
        }
    }

    @Override
    public void close() {
        TX.end();
        try {
            for (Connection connection : connections) {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
