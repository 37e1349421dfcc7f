package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Stand-in for the platform's DB: runs SQL on the embedded H2 database. Settings (system properties):
 * {@code nocode.db.url} (default {@code jdbc:h2:mem:nocode;DB_CLOSE_DELAY=-1}), {@code nocode.db.user} (default
 * {@code sa}), {@code nocode.db.password} (default empty). Inside a {@link TX} the transaction's connection is used.
 */
public class DB {
    /** Work on a connection. */
    public interface SqlWork<T> {
        T run(Connection conn) throws SQLException;
    }

    public static Connection newConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("nocode.db.url", "jdbc:h2:mem:nocode;DB_CLOSE_DELAY=-1"),
                System.getProperty("nocode.db.user", "sa"), System.getProperty("nocode.db.password", ""));
    }

    /** Runs the work on the current transaction's connection, else on a new auto-commit connection. */
    public static <T> T withConnection(SqlWork<T> work) {
        TXHandle tx = TX.current();
        try {
            if (tx != null) {
                return work.run(tx.getConnection());
            }
            try (Connection conn = newConnection()) {
                return work.run(conn);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return withConnection(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                return ps.execute();
            }
        });
    }
}
