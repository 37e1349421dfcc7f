/*
 * Resolves no-code form ids through their aliases to entity metadata, and converts values between
 * field, stored and formula forms. getRealBillEntityId is the single place where aliases are
 * resolved: getDataEntityType, checkRecordCount and the permission checks all pass ids through it,
 * so a quoted or aliased id works everywhere. Lookups that can fail return null instead of
 * throwing, and isFormExist relies on that. The record limit and template queries go to the query
 * service on every call, with no caching.
 */
package kd.bos.nocode.utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.TemplateTypeEnum;
import kd.bos.nocode.metadata.IDateFormatSupport;
import kd.bos.nocode.util.OpenApiAliasHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 无代码实体类型工具
 */
public class NcEntityTypeUtil {
    private static final Log logger = LogFactory.getLog(NcEntityTypeUtil.class);

    /**
     * A form may be addressed by its alias; the real form id is the alias' source.
     */
    public static String getRealBillEntityId(String entityId) {
        // Blank ids, null included, come back unchanged, so callers keep their own empty value.
        if (StringUtils.isBlank(entityId)) {
            return entityId;
        }
        // Double quotes are stripped first, so a quoted "rt_order" is looked up as rt_order.
        return OpenApiAliasHelper.getFormIdByFormAlias(entityId.replace("\"", ""));
    }

    public static String getRealBillEntityNumber(String entityId) {
        return getRealBillEntityId(entityId);
    }

    public static boolean isFormExist(String entityId) {
        return getDataEntityTypeNotThrowException(entityId) != null;
    }

    /**
     * Null for a form that is not there.
     */
    public static MainEntityType getDataEntityType(String entityId) {
        if (StringUtils.isBlank(entityId)) {
            return null;
        }
        // Any runtime failure from the metadata cache, such as an unknown form, is logged at info
        // level and becomes null.
        try {
            return EntityMetadataCache.getDataEntityType(getRealBillEntityNumber(entityId));
        } catch (RuntimeException e) {
            logger.info("form " + entityId + " not found: " + e.getMessage());
            return null;
        }
    }

    public static MainEntityType getDataEntityTypeNotThrowException(String entityId) {
        return getDataEntityType(entityId);
    }

    /**
     * Finds a head or entry property by key; a key is matched case-insensitively.
     */
    public static IDataEntityProperty findProperty(DynamicObjectType dt, String key) {
        if (dt == null || StringUtils.isBlank(key)) {
            return null;
        }
        // Main entity types are asked through findProperty, other types through getProperty. If
        // the exact key is not found, the loop below compares names ignoring case, so Qty matches
        // qty, but only among dt's own properties.
        IDataEntityProperty property = dt instanceof MainEntityType ? ((MainEntityType) dt).findProperty(key) : dt.getProperty(key);
        if (property == null) {
            for (IDataEntityProperty p : dt.getProperties()) {
                if (p.getName().equalsIgnoreCase(key)) {
                    return p;
                }
            }
        }
        return property;
    }

    /**
     * The stored value behind a field value: a referenced record gives its id.
     */
    public static Object getOriginalValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    public static Object getOriginalValue(IDataEntityProperty property, Object value) {
        // Date values of date-format-aware fields become their formatted text; every other value
        // falls through to the id rule above.
        if (property instanceof IDateFormatSupport && value instanceof Date) {
            return ((IDateFormatSupport) property).getFormattedValue(value);
        }
        return getOriginalValue(value);
    }

    /**
     * Converts a key text to the type of the form's primary key, e.g. "12" to 12L for a long key.
     */
    public static Object convertPKValueType(MainEntityType dt, String pk) {
        // Surrounding spaces and quotes are removed, so a quoted " 12 " becomes 12. Without
        // metadata or a primary key, the type is taken as String and the cleaned text is returned.
        String value = pk == null ? null : pk.trim().replace("\"", "");
        Class<?> pkType = dt == null || dt.getPrimaryKey() == null ? String.class : dt.getPrimaryKey().getPropertyType();
        try {
            if (pkType == Long.class || pkType == long.class) {
                return Long.valueOf(value);
            }
            if (pkType == Integer.class || pkType == int.class) {
                return Integer.valueOf(value);
            }
            if (pkType == BigDecimal.class) {
                return new BigDecimal(value);
            }
        } catch (NumberFormatException e) {
            // Text that does not parse, such as abc for a long key, is returned as the cleaned
            // text instead of failing.
            return value;
        }
        return value;
    }

    /**
     * The designer writes field references as ${key}; the runtime formula names the key itself.
     */
    public static String getRuntimeExpression(String expression) {
        if (expression == null) {
            return null;
        }
        // The optional model. prefix is dropped as well, so ${model.qty}*${price} becomes
        // qty*price; a ${ with no closing brace is left as it is.
        return expression.replaceAll("\\$\\{(?:model\\.)?([^}]*)}", "$1");
    }

    /**
     * 单据数量限制：系统参数 nocode.maxrecords 为每张表单最多的记录数，未设置则不限制
     */
    public static String checkRecordCount(String formId, int addCount) {
        String max = System.getProperty("nocode.maxrecords");
        // An unset limit returns the empty string, meaning the add is allowed; non-empty text is
        // the refusal message.
        if (StringUtils.isBlank(max)) {
            return "";
        }
        // Counts existing records by loading all their ids. With max 100, 99 records and addCount
        // 2, the sum 101 exceeds the limit and the message is returned; with max 0 even one new
        // record is refused.
        int count = QueryServiceHelper.query(getRealBillEntityNumber(formId), "id", new QFilter[0], null).size();
        if (count + addCount > Integer.parseInt(max)) {
            return ResManager.loadKDString("表单记录数已达上限%1$s条。", "NcEntityTypeUtil_0", "bos-nocode-core", max);
        }
        return "";
    }

    /**
     * 查询所有模板应用ID
     */
    public static Set<String> queryTemplateAppIds() {
        // A set, so an app named by several template rows appears only once.
        Set<String> ids = new HashSet<>();
        QFilter filter = new QFilter("type", "=", TemplateTypeEnum.APP.getCode());
        for (DynamicObject row : QueryServiceHelper.query("bos_nocode_templateconfig", "appid", new QFilter[]{filter}, null)) {
            ids.add(row.getString("appid"));
        }
        return ids;
    }
}
