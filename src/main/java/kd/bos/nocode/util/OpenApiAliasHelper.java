/*
 * Translates between aliases and the system identifiers they stand for, using alias records. Form
 * and workflow model aliases (type 1) resolve to a source id and fall back to the alias itself.
 * Field aliases (type 0, scoped to one entity) are swapped for field keys, or back again, across
 * every key of a list of row maps. Each call loads the alias records fresh and keeps nothing
 * between calls.
 */
package kd.bos.nocode.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class OpenApiAliasHelper {

    private static final Log logger = LogFactory.getLog(OpenApiAliasHelper.class);

    public static String getFormIdByFormAlias(String alias) {
        return getSourceByAlias(alias, "bos_nc_forminfo_alias");
    }

    public static String getWfModelIdByWfModelAlias(String alias) {
        return getSourceByAlias(alias, "bos_nc_wfinfo_alias");
    }

    /**
     * Loads all type-1 rows of the given alias entity and maps alias to source, skipping rows with
     * an empty alias. Any failure is logged and the input alias is returned unchanged, including a
     * duplicate alias, which makes toMap throw IllegalStateException. An alias with no source or
     * an empty source is also returned unchanged.
     */
    private static String getSourceByAlias(String alias, String aliasEntityNumber) {
        try {
            DynamicObject[] loaded = BusinessDataServiceHelper.load(aliasEntityNumber, "source,alias",
                    new QFilter("type", "=", "1").toArray());

            Map<String, String> alias2Source = Arrays.stream(loaded)
                    .filter(e -> StringUtils.isNotEmpty(e.getString("alias")))
                    .collect(Collectors.toMap(e->e.getString("alias"), e->e.getString("source")));

            String source = alias2Source.get(alias);
            if (!StringUtils.isEmpty(source)) {
                return source;
            }
        } catch (Exception e) {
            logger.warn("替换别名异常：{}", e.getMessage(), e);
        }

        // 未找到别名对应的来源时原样返回
        return alias;
    }

    /**
     * 替换数据中的字段别名 为系统字段
     *
     * @param entityNumber
     * @param dataList
     * @return
     */
    public static List<Map<String, Object>> replaceAlias2Field(String entityNumber, List<Map<String, Object>> dataList) {
        // Keys without an alias pass through unchanged, and values are never touched. Each row
        // gets a new map, so every key is translated once from the original key set. For example,
        // with alias a mapped to f1, the row {a:1, x:2} becomes {f1:1, x:2}. If a row holds both
        // an alias and the field key it maps to, the entry put last in iteration order wins.
        Map<String, String> alias2Source = getAlias2FieldSource(entityNumber);

        List<Map<String, Object>> resultList = new ArrayList<>(dataList.size());
        for (Map<String, Object> data : dataList) {
            /**
             * 构建替换为新Map, 此处不能加并发，并发会导致号码替换混乱
             * 场景：循环一次 default=>2, 循环二次，引用default=>2，此时2不是需要变更的数，再次替换成default,错误
             */
            Map<String, Object> target = new HashMap<>(data.size());
            data.forEach((k, v) -> target.put(alias2Source.getOrDefault(k, k), v));
            resultList.add(target);
        }
        return resultList;
    }

    /**
     * 查询字段别名对应字段信息
     *
     * @param entityNumber
     * @return
     */
    @NotNull
    public static Map<String, String> getAlias2FieldSource(String entityNumber) {
        DynamicObject[] loaded = BusinessDataServiceHelper.load(
                "bos_nc_forminfo_alias",
                "source,alias",
                new QFilter("type", "=", "0")
                        .and(new QFilter("entityNumber", "=", entityNumber)).toArray()
        );

        // Duplicate aliases for the entity make toMap throw IllegalStateException, which this
        // method does not catch.
        return Arrays.stream(loaded)
                .filter(e -> StringUtils.isNotEmpty(e.getString("alias")))
                .collect(Collectors.toMap(e->e.getString("alias"), e->e.getString("source")));
    }

    /**
     * 替换字段号为别名编码
     *
     * @param entityNumber
     * @param dataList
     * @return
     */
    public static List<Map<String, Object>> replaceField2Alias(String entityNumber, List<Map<String, Object>> dataList) {
        // Works as the inverse of replaceAlias2Field: field keys that have an alias are renamed to
        // it, and all other keys are kept as they are.
        Map<String, String> source2Alias = getFieldSource2Alias(entityNumber);

        List<Map<String, Object>> resultList = new ArrayList<>(dataList.size());
        for (Map<String, Object> data : dataList) {
            /**
             * 构建替换为新Map, 此处不能加并发，并发会导致号码替换混乱
             * 场景：循环一次 default=>2, 循环二次，引用default=>2，此时2不是需要变更的数，再次替换成default,错误
             */
            Map<String, Object> target = new HashMap<>(data.size());
            data.forEach((k, v) -> target.put(source2Alias.getOrDefault(k, k), v));
            resultList.add(target);
        }

        return resultList;
    }

    /**
     * 查询字段别名对应字段信息
     *
     * @param entityNumber
     * @return
     */
    @NotNull
    public static Map<String, String> getFieldSource2Alias(String entityNumber) {
        DynamicObject[] loaded = BusinessDataServiceHelper.load(
                "bos_nc_forminfo_alias",
                "source,alias",
                new QFilter("type", "=", "0")
                        .and(new QFilter("entityNumber", "=", entityNumber)).toArray()
        );

        // The map is keyed by source, so two aliases for the same field make toMap throw
        // IllegalStateException.
        return Arrays.stream(loaded)
                .filter(e -> StringUtils.isNotEmpty(e.getString("alias")))
                .collect(Collectors.toMap(e->e.getString("source"), e->e.getString("alias")));
    }
}
