// Stand-in of the platform: the one embedded database of this JVM (HSQLDB, PostgreSQL syntax).
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Every DBRoute reaches this database. Tables are made from the entity metadata on first use: table
 * t_&lt;entity&gt;, column f&lt;field&gt; unless the metadata names another; an entry's table holds the
 * parent's id in fparentid and its order in fseq.
 */
public final class DB {
    private static final String URL = "jdbc:hsqldb:mem:wtc;sql.syntax_pgs=true";
    private static final Set<String> TABLES = ConcurrentHashMap.newKeySet();
    private static Connection connection;
    private static int txDepth;
    private static boolean rollbackOnly;

    private DB() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "SA", "");
                try (Statement st = connection.createStatement()) {
                    st.execute("create sequence if not exists seq_wtc_id start with 100000000");
                }
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every table and starts the ids again: a fresh database, for a new start or test. */
    public static synchronized void reset() {
        execute("drop schema public cascade");
        execute("create sequence if not exists seq_wtc_id start with 100000000");
        TABLES.clear();
        txDepth = 0;
        rollbackOnly = false;
    }

    /** Makes the table of the entity, and of its entries, when it is not there yet. */
    public static synchronized void ensureTable(DynamicObjectType type) {
        if (TABLES.contains(type.getName())) {
            return;
        }
        StringBuilder sql = new StringBuilder("create table if not exists ").append(type.getTableName())
                .append(" (fid bigint primary key, fparentid bigint, fseq int");
        for (DynamicProperty field : type.getFields()) {
            if (field.isEntry()) {
                ensureTable(EntityMetadataCache.getDataEntityType(field.getTarget()));
            } else if (!"id".equals(field.getName())) {
                sql.append(", ").append(field.getColumn()).append(' ').append(sqlType(field.getKind()));
            }
        }
        execute(sql.append(')').toString());
        TABLES.add(type.getName());
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "long":
            case "ref":
                return "bigint default 0";
            case "int":
                return "int default 0";
            case "decimal":
                return "decimal(23,10) default 0";
            case "bool":
                return "char(1) default '0'";
            case "date":
                return "timestamp";
            default:
                return "varchar(2000)";
        }
    }

    public static synchronized long nextId() {
        List<Map<String, Object>> rows = query("call next value for seq_wtc_id", null);
        return ((Number) rows.get(0).values().iterator().next()).longValue();
    }

    public static synchronized void execute(String sql, Object... params) {
        try (PreparedStatement st = connection().prepareStatement(sql)) {
            bind(st, params);
            st.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static synchronized void executeBatch(String sql, List<Object[]> params) {
        try (PreparedStatement st = connection().prepareStatement(sql)) {
            for (Object[] row : params) {
                bind(st, row);
                st.addBatch();
            }
            st.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** The result rows, each a map from the lower-case column label to its value. */
    public static synchronized List<Map<String, Object>> query(String sql, Object[] params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement st = connection().prepareStatement(sql)) {
            bind(st, params);
            try (ResultSet rs = st.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        Object value = rs.getObject(i);
                        if (value instanceof Timestamp || value instanceof java.sql.Date) {
                            value = new Date(((Date) value).getTime());
                        }
                        row.put(meta.getColumnLabel(i).toLowerCase(), value);
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
        return rows;
    }

    private static void bind(PreparedStatement st, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            st.setObject(i + 1, toSql(params[i]));
        }
    }

    public static Object toSql(Object value) {
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof LocalDate) {
            return Timestamp.valueOf(((LocalDate) value).atStartOfDay());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof BigDecimal || value instanceof Number || value instanceof String || value == null) {
            return value;
        }
        return value.toString();
    }

    /**
     * Begins a transaction, or joins the open one; with newUnit a joined one gets a savepoint of its
     * own (the stand-in's requiresNew). Returns that savepoint or null.
     */
    public static synchronized Savepoint begin(boolean newUnit) {
        try {
            Connection conn = connection();
            txDepth++;
            if (txDepth == 1) {
                conn.setAutoCommit(false);
                return null;
            }
            return newUnit ? conn.setSavepoint() : null;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends what begin started. The outermost end commits, or rolls back when it or a joined unit
     * asked for it; a unit with a savepoint rolls back to it alone.
     */
    public static synchronized void end(Savepoint savepoint, boolean rollback) {
        try {
            Connection conn = connection();
            txDepth--;
            if (txDepth == 0) {
                if (rollback || rollbackOnly) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
                rollbackOnly = false;
                conn.setAutoCommit(true);
            } else if (rollback && savepoint != null) {
                conn.rollback(savepoint);
            } else if (rollback) {
                rollbackOnly = true;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
