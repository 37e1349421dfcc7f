/*
 * Maps DynamicObjectType instances onto tables reached through DB. Each public entry point first
 * calls ensureTable, which runs CREATE TABLE and ADD COLUMN statements once per type and column
 * set in this process, remembering them in READY, and recurses into entry types with the parent
 * key in column fid. QFilters become parameterised WHERE text: a reference condition becomes an IN
 * subquery on the referenced table, and an entry condition becomes an IN subquery on fid, or
 * targets rows that query has already left-joined. load reads the main rows and then fills the
 * entry collections level by level, while query returns flat rows for a select list. save and
 * delete run inside TX.required and mark rollback when a RuntimeException escapes; save fills
 * empty keys, updates or inserts each row, then deletes the stored entry rows and writes them
 * again, and delete removes descendant entry rows before the main rows.
 */
package kd.bos.orm;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's ORM: maps runtime entity types onto tables of the embedded database. A type's table is
 * its alias; simple properties are columns named by their alias; a reference is stored in the column of its
 * "&lt;name&gt;_id" property; entry rows live in their own table with the parent key in column "fid". Tables and
 * missing columns are created when a type is first used.
 */
public final class ORM {
    private static final Set<String> READY = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger ALIAS = new AtomicInteger();

    private ORM() {
    }

    static String sqlType(Class<?> c) {
        if (c == Long.class) {
            return "BIGINT";
        }
        if (c == Integer.class) {
            return "INT";
        }
        if (c == java.math.BigDecimal.class) {
            return "DECIMAL(23,10)";
        }
        if (c == Date.class) {
            return "TIMESTAMP";
        }
        return c == Boolean.class ? "BOOLEAN" : "VARCHAR";
    }

    static boolean isColumn(IDataEntityProperty p) {
        return !(p instanceof DynamicComplexProperty) && !(p instanceof DynamicCollectionProperty) && p.getAlias() != null;
    }

    static List<DynamicCollectionProperty> collections(DynamicObjectType t) {
        List<DynamicCollectionProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                list.add((DynamicCollectionProperty) p);
            }
        }
        return list;
    }

    static List<IDataEntityProperty> columns(DynamicObjectType t) {
        List<IDataEntityProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (isColumn(p) && p != t.getPrimaryKey()) {
                list.add(p);
            }
        }
        return list;
    }

    /** Creates the type's tables and missing columns; true when the main table was new. */
    public static boolean ensureTable(DynamicObjectType t) {
        return ensure(t, null);
    }

    private static boolean ensure(DynamicObjectType t, String fkType) {
        IDataEntityProperty pk = t.getPrimaryKey();
        Map<String, String> cols = new LinkedHashMap<>();
        if (fkType != null) {
            cols.put("fid", fkType);
        }
        for (IDataEntityProperty p : columns(t)) {
            cols.putIfAbsent(p.getAlias().toLowerCase(), sqlType(p.getPropertyType()));
        }
        boolean created = false;
        if (READY.add(t.getAlias() + cols)) {
            try (Connection conn = DB.newConnection()) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)")) {
                    ps.setString(1, t.getAlias());
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        created = rs.getInt(1) == 0;
                    }
                }
                update(conn, "CREATE TABLE IF NOT EXISTS " + t.getAlias() + " (" + pk.getAlias() + " "
                        + sqlType(pk.getPropertyType()) + " PRIMARY KEY)", null);
                for (Map.Entry<String, String> c : cols.entrySet()) {
                    update(conn, "ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + c.getKey() + " " + c.getValue(), null);
                }
            } catch (SQLException e) {
                READY.remove(t.getAlias() + cols);
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        for (DynamicCollectionProperty c : collections(t)) {
            ensure(c.getDynamicCollectionItemPropertyType(), sqlType(pk.getPropertyType()));
        }
        return created;
    }

    static Object toDb(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Map || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static int update(Connection conn, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.size(); i++) {
                ps.setObject(i + 1, toDb(params.get(i)));
            }
            return ps.executeUpdate();
        }
    }

    private static List<Object[]> select(Connection conn, String sql, List<Object> params, List<String> cols) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, toDb(params.get(i)));
            }
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                for (int i = 1; cols != null && i <= n; i++) {
                    cols.add(rs.getMetaData().getColumnLabel(i).toLowerCase());
                }
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        Object v = rs.getObject(i + 1);
                        row[i] = v instanceof Clob ? rs.getString(i + 1) : v;
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    // ---- filters

    private static Object[] column(DynamicObjectType t, String a, String name) {
        IDataEntityProperty p = t.getProperties().get(name);
        if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getRefIdProperty() != null) {
            p = ((DynamicComplexProperty) p).getRefIdProperty();
        }
        return p != null && isColumn(p) ? new Object[]{a + "." + p.getAlias(), p} : null;
    }

    public static String where(DynamicObjectType t, String a, QFilter[] filters, List<Object> params) {
        return where(t, a, filters, params, null);
    }

    private static String where(DynamicObjectType t, String a, QFilter[] filters, List<Object> params, Map<String, String> joins) {
        StringBuilder sb = new StringBuilder();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                sb.append(sb.length() == 0 ? "" : " AND ").append(filterSql(t, a, f, params, joins));
            }
        }
        return sb.toString();
    }

    private static String filterSql(DynamicObjectType t, String a, QFilter f, List<Object> params, Map<String, String> joins) {
        String s = cond(t, a, f.getProperty(), f.getCP(), f.getValue(), params, joins);
        for (Object[] n : f.getNests()) {
            s = "(" + s + " " + n[0].toString().toUpperCase() + " " + filterSql(t, a, (QFilter) n[1], params, joins) + ")";
        }
        return s;
    }

    /** A condition on an entry already joined into a query applies to the joined rows, else to the main row's entry rows. */
    private static String cond(DynamicObjectType t, String a, String name, String cp, Object value, List<Object> params, Map<String, String> joins) {
        Object[] col = column(t, a, name);
        if (col != null) {
            return compare((String) col[0], (IDataEntityProperty) col[1], cp, value, params);
        }
        int dot = name.indexOf('.');
        IDataEntityProperty head = dot > 0 ? t.getProperties().get(name.substring(0, dot)) : null;
        String rest = dot > 0 ? name.substring(dot + 1) : null;
        String s = "s" + ALIAS.incrementAndGet();
        if (head instanceof DynamicComplexProperty) {
            DynamicComplexProperty cx = (DynamicComplexProperty) head;
            Object[] idCol = column(t, a, head.getName());
            if ("id".equalsIgnoreCase(rest) || cx.getComplexType() == null) {
                return compare((String) idCol[0], (IDataEntityProperty) idCol[1], cp, value, params);
            }
            DynamicObjectType rt = cx.getComplexType();
            return idCol[0] + " IN (SELECT " + s + "." + rt.getPrimaryKey().getAlias() + " FROM " + rt.getAlias() + " " + s
                    + " WHERE " + cond(rt, s, rest, cp, value, params, null) + ")";
        }
        if (head instanceof DynamicCollectionProperty) {
            DynamicObjectType it = ((DynamicCollectionProperty) head).getDynamicCollectionItemPropertyType();
            if (joins != null && joins.containsKey("e_" + head.getName())) {
                return cond(it, "e_" + head.getName(), rest, cp, value, params, null);
            }
            return a + "." + t.getPrimaryKey().getAlias() + " IN (SELECT " + s + ".fid FROM " + it.getAlias() + " " + s
                    + " WHERE " + cond(it, s, rest, cp, value, params, null) + ")";
        }
        throw new IllegalArgumentException("unknown property " + name + " of " + t.getName());
    }

    private static Object coerce(IDataEntityProperty p, Object v) {
        return p instanceof DynamicProperty && !(v instanceof Collection) ? ((DynamicProperty) p).convert(v) : v;
    }

    private static String compare(String col, IDataEntityProperty p, String cp, Object value, List<Object> params) {
        String c = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        switch (c) {
            case "in":
            case "not in":
                List<Object> vals = value instanceof Collection ? new ArrayList<>((Collection<?>) value)
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
                if (vals.isEmpty()) {
                    return "in".equals(c) ? "1=0" : "1=1";
                }
                StringBuilder sb = new StringBuilder(col).append("in".equals(c) ? " IN (" : " NOT IN (");
                for (int i = 0; i < vals.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    params.add(coerce(p, vals.get(i)));
                }
                return sb.append(')').toString();
            case "is null":
                return col + " IS NULL";
            case "is not null":
                return col + " IS NOT NULL";
            case "like":
            case "not like":
                params.add(value == null ? null : value.toString());
                return col + ("like".equals(c) ? " LIKE ?" : " NOT LIKE ?");
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (value == null && ("=".equals(c) || "!=".equals(c) || "<>".equals(c))) {
                    return col + ("=".equals(c) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(coerce(p, value));
                return col + " " + ("!=".equals(c) ? "<>" : c) + " ?";
            default:
                throw new IllegalArgumentException("compare sign not supported: " + cp);
        }
    }

    private static String orderSql(DynamicObjectType t, String orderBy, Map<String, String> joins) {
        StringBuilder sb = new StringBuilder();
        for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] parts = part.trim().split("\\s+");
            Object[] col = parts[0].isEmpty() ? null : column(t, "t0", parts[0]);
            int dot = parts[0].indexOf('.');
            IDataEntityProperty head = col == null && dot > 0 ? t.getProperties().get(parts[0].substring(0, dot)) : null;
            if (head instanceof DynamicCollectionProperty && joins != null && joins.containsKey("e_" + head.getName())) {
                col = column(((DynamicCollectionProperty) head).getDynamicCollectionItemPropertyType(), "e_" + head.getName(), parts[0].substring(dot + 1));
            }
            if (col != null) {
                sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(col[0])
                        .append(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " DESC" : " ASC");
            }
        }
        return sb.toString();
    }

    // ---- load

    public static DynamicObject[] load(DynamicObjectType t, Object[] pks) {
        QFilter f = new QFilter(t.getPrimaryKey().getName(), "in", Arrays.asList(pks));
        return load(t, new QFilter[]{f}, null, -1);
    }

    public static DynamicObject[] load(DynamicObjectType t, QFilter[] filters, String orderBy, int top) {
        ensureTable(t);
        List<Object> params = new ArrayList<>();
        String whereSql = where(t, "t0", filters, params);
        String sql = "SELECT t0.* FROM " + t.getAlias() + " t0" + (whereSql.isEmpty() ? "" : " WHERE " + whereSql) + orderSql(t, orderBy, null)
                + (top > 0 ? " LIMIT " + top : "");
        return DB.withConnection(conn -> {
            List<DynamicObject> rows = read(conn, t, sql, params);
            loadChildren(conn, t, rows);
            return rows.toArray(new DynamicObject[0]);
        });
    }

    private static List<DynamicObject> read(Connection conn, DynamicObjectType t, String sql, List<Object> params) throws SQLException {
        List<String> cols = new ArrayList<>();
        List<Object[]> data = select(conn, sql, params, cols);
        List<DynamicObject> rows = new ArrayList<>(data.size());
        for (Object[] d : data) {
            DynamicObject o = new DynamicObject(t);
            for (IDataEntityProperty p : t.getProperties()) {
                int i = isColumn(p) ? cols.indexOf(p.getAlias().toLowerCase()) : -1;
                if (i >= 0) {
                    p.setValue(o, d[i]);
                }
            }
            int fk = cols.indexOf("fid");
            if (fk >= 0 && !"fid".equalsIgnoreCase(t.getPrimaryKey().getAlias())) {
                o.getDataStorage().put("#fid", d[fk]);
            }
            rows.add(o);
        }
        return rows;
    }

    private static void loadChildren(Connection conn, DynamicObjectType t, List<DynamicObject> parents) throws SQLException {
        if (parents.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> byPk = new LinkedHashMap<>();
        for (DynamicObject p : parents) {
            byPk.put(String.valueOf(p.getPkValue()), p);
        }
        for (DynamicCollectionProperty c : collections(t)) {
            DynamicObjectType it = c.getDynamicCollectionItemPropertyType();
            List<Object> params = new ArrayList<>();
            StringBuilder in = new StringBuilder();
            for (DynamicObject p : parents) {
                in.append(in.length() == 0 ? "?" : ",?");
                params.add(p.getPkValue());
            }
            IDataEntityProperty seq = it.getProperties().get("seq");
            String order = seq != null && isColumn(seq) ? seq.getAlias() : it.getPrimaryKey().getAlias();
            List<DynamicObject> rows = read(conn, it, "SELECT * FROM " + it.getAlias() + " WHERE fid IN (" + in + ") ORDER BY " + order, params);
            for (DynamicObject r : rows) {
                DynamicObject parent = byPk.get(String.valueOf(r.getDataStorage().remove("#fid")));
                if (parent != null) {
                    ((DynamicObjectCollection) c.getValue(parent)).add(r);
                }
            }
            loadChildren(conn, it, rows);
        }
    }

    public static boolean exists(DynamicObjectType t, QFilter[] filters) {
        ensureTable(t);
        List<Object> params = new ArrayList<>();
        String whereSql = where(t, "t0", filters, params);
        String sql = "SELECT 1 FROM " + t.getAlias() + " t0" + (whereSql.isEmpty() ? "" : " WHERE " + whereSql) + " LIMIT 1";
        return DB.withConnection(conn -> !select(conn, sql, params, null).isEmpty());
    }

    /** Flat rows of the selected fields ("a", "ref.b", "entry.c", each optionally "as alias"). */
    public static DynamicObjectCollection query(DynamicObjectType t, String selectFields, QFilter[] filters, String orderBy, int top) {
        ensureTable(t);
        DynamicObjectType rt = new DynamicObjectType(t.getName());
        StringBuilder sel = new StringBuilder();
        Map<String, String> joins = new LinkedHashMap<>();
        for (String f : selectFields.split(",")) {
            String[] parts = f.trim().split("\\s+(?i:as\\s+)?");
            if (parts[0].isEmpty()) {
                continue;
            }
            sel.append(sel.length() == 0 ? "" : ", ").append(selectExpr(t, "t0", parts[0], joins));
            rt.addProperty(new DynamicProperty(parts.length > 1 ? parts[1] : parts[0], Object.class, null));
        }
        List<Object> params = new ArrayList<>();
        String whereSql = where(t, "t0", filters, params, joins);
        String sql = "SELECT " + sel + " FROM " + t.getAlias() + " t0" + String.join("", joins.values())
                + (whereSql.isEmpty() ? "" : " WHERE " + whereSql) + orderSql(t, orderBy, joins) + (top > 0 ? " LIMIT " + top : "");
        return DB.withConnection(conn -> {
            DynamicObjectCollection result = new DynamicObjectCollection(rt, null);
            for (Object[] d : select(conn, sql, params, null)) {
                DynamicObject o = new DynamicObject(rt);
                for (int i = 0; i < d.length; i++) {
                    rt.getProperties().get(i).setValue(o, d[i]);
                }
                result.add(o);
            }
            return result;
        });
    }

    private static String selectExpr(DynamicObjectType t, String a, String name, Map<String, String> joins) {
        Object[] col = column(t, a, name);
        if (col != null) {
            return (String) col[0];
        }
        int dot = name.indexOf('.');
        IDataEntityProperty head = dot > 0 ? t.getProperties().get(name.substring(0, dot)) : null;
        String rest = dot > 0 ? name.substring(dot + 1) : null;
        if (head instanceof DynamicComplexProperty && ((DynamicComplexProperty) head).getComplexType() != null) {
            DynamicObjectType ct = ((DynamicComplexProperty) head).getComplexType();
            Object[] idCol = column(t, a, head.getName());
            if ("id".equalsIgnoreCase(rest)) {
                return (String) idCol[0];
            }
            String s = "s" + ALIAS.incrementAndGet();
            return "(SELECT " + selectExpr(ct, s, rest, new LinkedHashMap<>()) + " FROM " + ct.getAlias() + " " + s + " WHERE "
                    + s + "." + ct.getPrimaryKey().getAlias() + " = " + idCol[0] + ")";
        }
        if (head instanceof DynamicCollectionProperty) {
            DynamicObjectType it = ((DynamicCollectionProperty) head).getDynamicCollectionItemPropertyType();
            String e = "e_" + head.getName();
            joins.putIfAbsent(e, " LEFT JOIN " + it.getAlias() + " " + e + " ON " + e + ".fid = " + a + "."
                    + t.getPrimaryKey().getAlias());
            return selectExpr(it, e, rest, joins);
        }
        throw new IllegalArgumentException("unknown property " + name + " of " + t.getName());
    }

    // ---- save / delete

    private static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk) || Integer.valueOf(0).equals(pk);
    }

    public static DynamicObject[] save(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return objs;
        }
        for (DynamicObject o : objs) {
            ensureTable(o.getDynamicObjectType());
        }
        try (TXHandle h = TX.required()) {
            try {
                DB.withConnection(conn -> {
                    for (DynamicObject o : objs) {
                        saveRow(conn, o.getDynamicObjectType(), o, null);
                    }
                    return null;
                });
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
        return objs;
    }

    private static void saveRow(Connection conn, DynamicObjectType t, DynamicObject o, Object fk) throws SQLException {
        IDataEntityProperty pkp = t.getPrimaryKey();
        Object pk = pkp.getValue(o);
        if (isEmptyPk(pk)) {
            long id = ID.genLongId();
            pkp.setValue(o, pkp.getPropertyType() == String.class ? Long.toString(id, 36) : (Object) id);
            pk = pkp.getValue(o);
        }
        List<Object> params = new ArrayList<>();
        params.add(pk);
        boolean exists = !select(conn, "SELECT 1 FROM " + t.getAlias() + " WHERE " + pkp.getAlias() + " = ?", params, null).isEmpty();
        params.clear();
        List<String> names = new ArrayList<>();
        if (fk != null) {
            names.add("fid");
            params.add(fk);
        }
        for (IDataEntityProperty p : columns(t)) {
            if (!names.contains(p.getAlias().toLowerCase())) {
                names.add(p.getAlias().toLowerCase());
                params.add(p.getValue(o));
            }
        }
        params.add(pk);
        if (exists && !names.isEmpty()) {
            update(conn, "UPDATE " + t.getAlias() + " SET " + String.join(" = ?, ", names) + " = ? WHERE " + pkp.getAlias() + " = ?", params);
        } else if (!exists) {
            names.add(pkp.getAlias());
            update(conn, "INSERT INTO " + t.getAlias() + " (" + String.join(", ", names) + ") VALUES ("
                    + "?, ".repeat(names.size() - 1) + "?)", params);
        }
        deleteChildren(conn, t, List.of(pk));
        for (DynamicCollectionProperty c : collections(t)) {
            DynamicObjectType it = c.getDynamicCollectionItemPropertyType();
            IDataEntityProperty seq = it.getProperties().get("seq");
            int i = 0;
            for (DynamicObject row : (DynamicObjectCollection) c.getValue(o)) {
                i++;
                if (seq != null && isEmptyPk(seq.getValue(row))) {
                    seq.setValue(row, i);
                }
                saveRow(conn, it, row, pk);
            }
        }
    }

    private static void deleteChildren(Connection conn, DynamicObjectType t, List<Object> pks) throws SQLException {
        if (pks.isEmpty()) {
            return;
        }
        String in = "?" + ", ?".repeat(pks.size() - 1);
        for (DynamicCollectionProperty c : collections(t)) {
            DynamicObjectType it = c.getDynamicCollectionItemPropertyType();
            List<Object> childPks = new ArrayList<>();
            for (Object[] r : select(conn, "SELECT " + it.getPrimaryKey().getAlias() + " FROM " + it.getAlias() + " WHERE fid IN (" + in + ")",
                    new ArrayList<>(pks), null)) {
                childPks.add(r[0]);
            }
            deleteChildren(conn, it, childPks);
            update(conn, "DELETE FROM " + it.getAlias() + " WHERE fid IN (" + in + ")", pks);
        }
    }

    public static int delete(DynamicObjectType t, QFilter[] filters) {
        ensureTable(t);
        List<Object> params = new ArrayList<>();
        String whereSql = where(t, "t0", filters, params);
        String sql = "SELECT t0." + t.getPrimaryKey().getAlias() + " FROM " + t.getAlias() + " t0" + (whereSql.isEmpty() ? "" : " WHERE " + whereSql);
        try (TXHandle h = TX.required()) {
            try {
                return DB.withConnection(conn -> {
                    List<Object> pks = new ArrayList<>();
                    for (Object[] r : select(conn, sql, params, null)) {
                        pks.add(r[0]);
                    }
                    if (pks.isEmpty()) {
                        return 0;
                    }
                    deleteChildren(conn, t, pks);
                    return update(conn, "DELETE FROM " + t.getAlias() + " WHERE " + t.getPrimaryKey().getAlias() + " IN (?"
                            + ", ?".repeat(pks.size() - 1) + ")", pks);
                });
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
    }
}
