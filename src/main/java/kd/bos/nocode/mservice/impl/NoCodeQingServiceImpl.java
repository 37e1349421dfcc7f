/*
 * Serves analysis data for a form: getQingMeta lists its header columns, getQingData returns one
 * page of rows for those same columns, and getQFilter parses a text filter into a QFilter. Columns
 * are the entity type's properties minus collection (entry) properties, so meta and data line up
 * column by column. Parsing checks each field name against the type and converts each value to the
 * field's type, and KDBizException is raised for an unknown form or field, bad syntax or an
 * unconvertible value.
 */
package kd.bos.nocode.mservice.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.restapi.service.BillDataHelper;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 轻分析取数：表单单据头的字段（列），按过滤条件分页取行，以及过滤字符串转成的 QFilter。
 * 过滤字符串形如 "qty >= 2 and name like '%a%' or number in ('a','b')"：条件自左向右以 and / or 相连，
 * 文本值用单引号（其中的单引号写两个），值按字段的类型转换。
 */
public class NoCodeQingServiceImpl {
    /**
     * Groups: 1 field name, dots allowed; 2 is null or is not null; 3 operator; 4 value as quoted
     * text, parenthesised list or bare word; 5 the and/or joining the next condition.
     * Two-character operators precede their one-character prefixes, otherwise ">= 2" would be read
     * as ">" with value "=2".
     */
    private static final Pattern COND = Pattern.compile("\\s*([\\w.]+)\\s*(?:(is not null|is null)"
            + "|(not like|like|not in|in|>=|<=|!=|<>|=|>|<)\\s*('(?:[^']|'')*'|\\([^)]*\\)|[^\\s'()]+))"
            + "\\s*(?:(and|or)\\s+|$)", Pattern.CASE_INSENSITIVE);
    /**
     * One list item: quoted text, which may hold commas, or the text up to the next comma.
     */
    private static final Pattern ITEM = Pattern.compile("\\s*('(?:[^']|'')*'|[^,]+?)\\s*(?:,|$)");

    public QingMeta getQingMeta(String appId, String formId) {
        QingMeta meta = new QingMeta();
        for (IDataEntityProperty p : columns(entityType(formId))) {
            Map<String, Object> col = new LinkedHashMap<>();
            col.put("key", p.getName());
            col.put("name", BillDataHelper.displayName(p));
            // A "_Type_" custom property, when present, is preferred over the Java type's simple
            // name.
            Object type = p instanceof DynamicProperty ? ((DynamicProperty) p).getCustomProperty("_Type_") : null;
            col.put("type", type != null ? type : p.getPropertyType().getSimpleName());
            meta.getColumns().add(col);
        }
        return meta;
    }

    /** pageNo 从 1 开始；行按主键排序，每行的值与 getQingMeta 的列一一对应 */
    public QingData getQingData(String appId, String formId, String filters, int pageNo, int pageSize) {
        MainEntityType type = entityType(formId);
        List<String> keys = new ArrayList<>();
        for (IDataEntityProperty p : columns(type)) {
            keys.add(p.getName());
        }
        QFilter filter = getQFilter(formId, filters);
        // A pageNo below 1 counts as 1; e.g. pageNo 3 and pageSize 20 give from 40, the query
        // fetches 60 rows ordered by primary key, and rows 40 to 59 are returned.
        int from = Math.max(pageNo - 1, 0) * pageSize;
        List<DynamicObject> rows = QueryServiceHelper.query(type.getName(), String.join(",", keys),
                filter == null ? new QFilter[0] : filter.toArray(), type.getPrimaryKey().getName(), from + pageSize);
        QingData data = new QingData();
        for (int i = from; i < rows.size(); i++) {
            List<Object> row = new ArrayList<>();
            for (String key : keys) {
                row.add(NcEntityTypeUtil.getOriginalValue(rows.get(i).get(key)));
            }
            data.getRows().add(row);
        }
        return data;
    }

    public QFilter getQFilter(String formId, String filterStr) {
        MainEntityType type = entityType(formId);
        if (StringUtils.isBlank(filterStr)) {
            return null;
        }
        QFilter result = null;
        String join = null;
        Matcher m = COND.matcher(filterStr);
        // The loop continues while text remains or the last condition ended with and/or, so a
        // trailing "and" forces one more match that fails at the end and throws.
        for (int pos = 0; pos < filterStr.length() || join != null; pos = m.end()) {
            m.region(pos, filterStr.length());
            if (!m.lookingAt()) {
                throw new KDBizException(ResManager.loadKDString("过滤条件有误：%1$s", "NoCodeQingServiceImpl_0",
                        "bos-nocode-core", filterStr.substring(pos)));
            }
            DynamicProperty p = property(type, m.group(1));
            // Lowercasing turns "LIKE" or "Not In" into the operators QFilter takes.
            String cp = (m.group(2) != null ? m.group(2) : m.group(3)).toLowerCase();
            Object value = null;
            if (m.group(4) != null && m.group(4).startsWith("(")) {
                List<Object> items = new ArrayList<>();
                Matcher im = ITEM.matcher(m.group(4).substring(1, m.group(4).length() - 1));
                // Each list item is converted to the field's type, e.g. "('a,b', 2)" on a text
                // field gives "a,b" and "2".
                while (im.find() && im.end() > im.start()) {
                    items.add(value(p, im.group(1), false));
                }
                value = items;
            } else if (m.group(4) != null) {
                // Like values stay text with quotes removed, so a pattern such as '%12%' is not
                // converted to a number.
                value = value(p, m.group(4), cp.endsWith("like"));
            }
            QFilter f = new QFilter(m.group(1), cp, value);
            // Joins apply strictly left to right with no precedence: "a or b and c" becomes (a or
            // b) and c.
            result = result == null ? f : "or".equalsIgnoreCase(join) ? result.or(f) : result.and(f);
            join = m.group(5);
        }
        return result;
    }

    private static MainEntityType entityType(String formId) {
        MainEntityType type = NcEntityTypeUtil.getDataEntityType(formId);
        if (type == null) {
            throw new KDBizException(ResManager.loadKDString("表单 %1$s 不存在", "NoCodeQingServiceImpl_1",
                    "bos-nocode-core", formId));
        }
        return type;
    }

    private static List<IDataEntityProperty> columns(MainEntityType type) {
        List<IDataEntityProperty> cols = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            // Entry collections are left out, so each column holds one value per row.
            if (!(p instanceof DynamicCollectionProperty)) {
                cols.add(p);
            }
        }
        return cols;
    }

    /** 字段名可带一级路径：单据体字段 entry.field，引用字段 ref.field */
    private static DynamicProperty property(MainEntityType type, String name) {
        // The split limit of 2 keeps the rest intact: "entry.qty" gives entry and qty, and "a.b.c"
        // looks up "b.c" in a's type.
        String[] path = name.split("\\.", 2);
        IDataEntityProperty p = NcEntityTypeUtil.findProperty(type, path[0]);
        DynamicObjectType sub = p instanceof DynamicCollectionProperty
                ? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType()
                : p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getComplexType() : null;
        if (path.length > 1) {
            p = sub == null ? null : NcEntityTypeUtil.findProperty(sub, path[1]);
        }
        if (!(p instanceof DynamicProperty)) {
            throw new KDBizException(ResManager.loadKDString("表单 %1$s 没有字段 %2$s", "NoCodeQingServiceImpl_2",
                    "bos-nocode-core", type.getName(), name));
        }
        return (DynamicProperty) p;
    }

    private static Object value(DynamicProperty p, String text, boolean asText) {
        // Outer quotes are stripped and doubled quotes undone, e.g. 'it''s' becomes it's.
        String v = text.startsWith("'") ? text.substring(1, text.length() - 1).replace("''", "'") : text;
        if (asText) {
            return v;
        }
        if (p instanceof DynamicComplexProperty) {
            DynamicObjectType ref = ((DynamicComplexProperty) p).getComplexType();
            // A reference field compares on the referenced type's primary key, so the text is
            // converted with that key's type.
            return ref == null ? v : ((DynamicProperty) ref.getPrimaryKey()).convert(v);
        }
        try {
            return p instanceof DynamicCollectionProperty ? v : p.convert(v);
        } catch (RuntimeException e) {
            throw new KDBizException(ResManager.loadKDString("字段 %1$s 的值 %2$s 有误", "NoCodeQingServiceImpl_3",
                    "bos-nocode-core", p.getName(), text));
        }
    }
}
