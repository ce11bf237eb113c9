// Stand-in for the host platform: the in-memory H2 database that the code's SQL runs on, and the transactions of it and the store.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

public final class Db {
    private static Connection connection;
    private static final String URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE";
    /** The open transactions, innermost first: a savepoint of the connection in use, or a connection of its own. */
    private static final Deque<Object> FRAMES = new ArrayDeque<>();
    /** Work to run once the outermost transaction commits: depth it was registered at, runnable. */
    private static final List<Object[]> AFTER_COMMIT = new ArrayList<>();

    private Db() {
    }

    /** The one connection, made on first use with the tables of host-schema.sql. */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(URL);
                connection.setAutoCommit(false);
                createTables();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    private static void createTables() throws SQLException {
        try (InputStream in = Db.class.getClassLoader().getResourceAsStream("host-schema.sql")) {
            if (in == null) {
                return;
            }
            String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            try (Statement st = connection.createStatement()) {
                for (String part : sql.split(";")) {
                    String s = part.replaceAll("(?m)^--.*$", "").trim();
                    if (!s.isEmpty()) {
                        st.execute(s);
                    }
                }
            }
            connection.commit();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Empties every table. */
    public static synchronized void reset() {
        if (connection == null) {
            return;
        }
        try {
            connection.rollback();
            for (Object frame : FRAMES) {
                if (frame instanceof Connection) {
                    ((Connection) frame).close();
                }
            }
            FRAMES.clear();
            AFTER_COMMIT.clear();
            try (Statement st = connection.createStatement()) {
                st.execute("DROP ALL OBJECTS");
            }
            createTables();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a transaction on the store and the database, nested in the open one (a savepoint of its connection). */
    public static synchronized void begin() {
        begin(false);
    }

    /**
     * Opens a transaction; with requiresNew one of its own, on a connection of its own, that commits or rolls back
     * apart from the transactions around it.
     */
    public static synchronized void begin(boolean requiresNew) {
        try {
            if (requiresNew) {
                Connection own = DriverManager.getConnection(URL);
                own.setAutoCommit(false);
                FRAMES.push(own);
            } else {
                FRAMES.push(current().setSavepoint());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        Store.begin();
    }

    /** The connection of the innermost transaction of its own, else the one connection. */
    private static Connection current() {
        for (Object frame : FRAMES) {
            if (frame instanceof Connection) {
                return (Connection) frame;
            }
        }
        return connection();
    }

    public static synchronized void commit() {
        Object frame = FRAMES.pop();
        try {
            if (frame instanceof Connection) {
                ((Connection) frame).commit();
                ((Connection) frame).close();
            } else if (FRAMES.isEmpty()) {
                connection().commit();
            } else {
                current().releaseSavepoint((Savepoint) frame);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        Store.commit(frame instanceof Connection);
        if (FRAMES.isEmpty()) {
            List<Object[]> todo = new ArrayList<>(AFTER_COMMIT);
            AFTER_COMMIT.clear();
            todo.forEach(w -> ((Runnable) w[1]).run());
        } else {
            AFTER_COMMIT.forEach(w -> w[0] = Math.min((Integer) w[0], FRAMES.size()));
        }
    }

    /** Runs the work when the outermost open transaction commits (dropped if it rolls back); at once when none is open. */
    public static synchronized void afterCommit(Runnable work) {
        if (FRAMES.isEmpty()) {
            work.run();
        } else {
            AFTER_COMMIT.add(new Object[]{FRAMES.size(), work});
        }
    }

    public static synchronized void rollback() {
        Object frame = FRAMES.pop();
        try {
            if (frame instanceof Connection) {
                ((Connection) frame).rollback();
                ((Connection) frame).close();
            } else {
                current().rollback((Savepoint) frame);
            }
            AFTER_COMMIT.removeIf(w -> (Integer) w[0] > FRAMES.size());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        Store.rollback();
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)) {
                p = new java.sql.Timestamp(((java.util.Date) p).getTime());
            }
            ps.setObject(i + 1, p);
        }
    }

    public static synchronized DataSet query(String sql, Object[] params) {
        try (PreparedStatement ps = current().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<String> names = new ArrayList<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    names.add(md.getColumnLabel(i).toLowerCase());
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] v = new Object[names.size()];
                    for (int i = 0; i < v.length; i++) {
                        v[i] = rs.getObject(i + 1);
                    }
                    rows.add(v);
                }
                return new DataSet(new RowMeta(names), rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    public static synchronized int execute(String sql, Object[] params) {
        try (PreparedStatement ps = current().prepareStatement(sql)) {
            bind(ps, params);
            int n = ps.executeUpdate();
            if (FRAMES.isEmpty()) {
                connection().commit();
            }
            return n;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    public static synchronized int[] executeBatch(String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = current().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            int[] n = ps.executeBatch();
            if (FRAMES.isEmpty()) {
                connection().commit();
            }
            return n;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }
}
