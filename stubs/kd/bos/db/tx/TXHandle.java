package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

/** Stand-in for the platform's TXHandle: one transaction scope; closing it commits, or rolls back when marked. */
public class TXHandle implements AutoCloseable {
    private final String name;
    private final TXHandle joined;
    private Connection conn;
    private boolean rollback;
    private boolean closed;

    TXHandle(String name, TXHandle joined) {
        this.name = name;
        this.joined = joined;
    }

    public String getName() {
        return name;
    }

    public Connection getConnection() throws SQLException {
        if (joined != null) {
            return joined.getConnection();
        }
        if (conn == null) {
            conn = DB.newConnection();
            conn.setAutoCommit(false);
        }
        return conn;
    }

    public void markRollback() {
        rollback = true;
        if (joined != null) {
            joined.markRollback();
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (conn == null) {
            return;
        }
        try {
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
            conn.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
