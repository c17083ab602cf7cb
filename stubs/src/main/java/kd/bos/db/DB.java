/*
 * Stand-in of the hosting business platform: SQL on its databases. Each route key is an H2
 * in-memory database kept for the JVM; the "meta" database gets the platform's operation business
 * rule tables at its first use. Inside an open transaction, the database joins it.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.orm.DataStore;

/**
 * SQL runs on one H2 connection cached per route key, a failing statement is rethrown as
 * IllegalStateException, and the algoKey argument of queryDataSet is ignored.
 */
public class DB {

    private static final String META_TABLES = "create table t_meta_opbizruleset (fid bigint primary key,"
            + " fopbizrule varchar(100), fenabled char(1), fobjecttypeid varchar(100));"
            + " create table t_meta_opbizrulesetentry (fid bigint, foperationkey varchar(100),"
            + " fentryid bigint primary key, fseq int)";

    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        try (Statement statement = connection(route).createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
            List<Row> rows = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    values.put(resultSet.getMetaData().getColumnLabel(i).toUpperCase(), resultSet.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement statement = connection(route).prepareStatement(sql)) {
            for (Object[] param : params) {
                for (int i = 0; i < param.length; i++) {
                    statement.setObject(i + 1, param[i] instanceof Character ? param[i].toString() : param[i]);
                }
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static void execute(DBRoute route, String sql) {
        try (Statement statement = connection(route).createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The table name is ignored: every id comes from the in-memory store's one sequence, which
     * saved objects also draw from.
     */
    public static long genLongId(String tableName) {
        return DataStore.nextId();
    }

    private static synchronized Connection connection(DBRoute route) throws SQLException {
        Connection connection = CONNECTIONS.get(route.getRouteKey());
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1");
            CONNECTIONS.put(route.getRouteKey(), connection);
            if ("meta".equals(route.getRouteKey())) {
                try (Statement statement = connection.createStatement()) {
                    statement.execute(META_TABLES);
                }
            }
        }
        if (TX.current() != null) {
            TX.current().join(connection);
        }
        return connection;
    }
}
