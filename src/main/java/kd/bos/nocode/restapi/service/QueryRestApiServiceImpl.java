/*
 * Answers list queries on a form, or a one-row permission answer when the URL ends with
 * /perm/manage. For normal queries it resolves the real entity and rejects an invalid share id. It
 * builds the id filter and field list with idFilter and selectFields, and counts every matching
 * row for the total. It then loads only the first page_no*page_size rows and keeps the last page
 * of them. Each row is turned into a plain map by toMap and renamed to aliases in place by
 * toAlias. The tree query reuses these static helpers.
 */
package kd.bos.nocode.restapi.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.util.OpenApiAliasHelper;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 列表查询：表单记录按 select、order_by、ids 与分页取出。dynobj 时取完整的数据包（含子单据体与引用），
 * 否则取所选字段的平铺行。URL 以 /perm/manage 结尾时，回答当前用户对该表单的使用与管理权限（一行）。
 */
public class QueryRestApiServiceImpl implements QueryRestApiService {

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        // The start time gives the elapsed milliseconds reported with the result.
        long start = System.currentTimeMillis();
        RestApiQueryResult result = new RestApiQueryResult();
        result.setPageNo(param.getPage_no());
        result.setPageSize(param.getPage_size());
        // This branch returns before the entity is resolved or the share id is checked, and it
        // reports a fixed total of 1.
        if (param.getRequest().getUrl().endsWith("/perm/manage")) {
            result.getRows().add(NoCodePermHelper.getPermRow(param.getAppNumber(), param.getFormId()));
            result.setTotalCount(1);
            return RestApiServiceData.ofTrue(result, System.currentTimeMillis() - start);
        }
        String entity = NcEntityTypeUtil.getRealBillEntityNumber(param.getFormId());
        // The share id is checked only when one is sent; a blank share id skips the check.
        if (StringUtils.isNotBlank(param.getShareId()) && !NoCodePermHelper.isValidShareId(param.getShareId(), entity)) {
            throw new RestApiException(ResManager.loadKDString("分享链接无效或已失效", "QueryRestApiServiceImpl_0",
                    "bos-nocode-core"));
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String pk = type.getPrimaryKey().getName();
        // With no selected ids the filter array is empty, so the whole form is queried.
        QFilter[] filters = idFilter(type, param.getSelectedIds());
        String orderBy = param.getOrder_by();
        String select = String.join(",", selectFields(type, param.getSelect(), param.isDyObjResult()));

        // The total comes from a separate primary-key-only query over the same filters, so it
        // ignores paging.
        result.setTotalCount(QueryServiceHelper.query(entity, pk, filters, null).size());
        // Pages are 1-based: page_no 3 with page_size 20 gives from 40 and to 60, so the first 60
        // rows are loaded and indexes 40 to 59 are kept.
        int from = (param.getPage_no() - 1) * param.getPage_size();
        int to = from + param.getPage_size();
        if (param.isDyObjResult()) {
            // Loading is capped at `to` rows, so on the last page the slice is shorter, and past
            // the end it is empty.
            DynamicObject[] objs = BusinessDataServiceHelper.load(entity, select, filters, orderBy, to);
            for (int i = from; i < Math.min(to, objs.length); i++) {
                result.getRows().add(toMap(objs[i]));
            }
        } else {
            List<DynamicObject> rows = QueryServiceHelper.query(entity, select, filters, orderBy, to);
            for (int i = from; i < Math.min(to, rows.size()); i++) {
                result.getRows().add(toMap(rows.get(i)));
            }
        }
        // Aliasing runs after paging, so only the returned rows are rewritten.
        toAlias(entity, result.getRows());
        return RestApiServiceData.ofTrue(result, System.currentTimeMillis() - start);
    }

    /**
     * Each id goes through String.valueOf and is converted to the primary key's type, so "7" and 7
     * give the same key; null or empty input gives no filter at all.
     */
    static QFilter[] idFilter(MainEntityType type, List<Object> ids) {
        if (ids == null || ids.isEmpty()) {
            return new QFilter[0];
        }
        List<Object> pks = new ArrayList<>(ids.size());
        for (Object id : ids) {
            pks.add(NcEntityTypeUtil.convertPKValueType(type, String.valueOf(id)));
        }
        return new QFilter(type.getPrimaryKey().getName(), "in", pks).toArray();
    }

    /** 所选字段；未选时为单据头的全部字段，dynobj 时再加上子单据体 */
    static List<String> selectFields(MainEntityType type, Set<String> select, boolean withEntries) {
        // Without a selection, collection (entry) properties are included only when withEntries is
        // true.
        List<String> fields = new ArrayList<>();
        if (select == null || select.isEmpty()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty) || withEntries) {
                    fields.add(p.getName());
                }
            }
            return fields;
        }
        // A given selection is used as-is, in the set's order; entries are not added to it.
        fields.addAll(select);
        return fields;
    }

    /** 行中有别名的字段改为以别名回答（OpenApiAliasHelper.replaceField2Alias），就地改写，树中的引用随之改变 */
    static void toAlias(String entity, Collection<Map<String, Object>> rows) {
        // The rows are copied to a list because the alias helper's output is matched back to them
        // by index, which needs both lists in the same order and size.
        List<Map<String, Object>> list = new ArrayList<>(rows);
        List<Map<String, Object>> aliased = OpenApiAliasHelper.replaceField2Alias(entity, list);
        for (int i = 0; i < list.size(); i++) {
            // Each original map is cleared and refilled rather than replaced, so anything already
            // holding that map, such as tree nodes, sees the alias keys.
            list.get(i).clear();
            list.get(i).putAll(aliased.get(i));
        }
    }

    /** 数据包转为可序列化的 Map：引用取其主键，子单据体为行的列表，多语言文本取当前语言 */
    static Map<String, Object> toMap(DynamicObject obj) {
        // A LinkedHashMap keeps the keys in the type's property order.
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            map.put(p.getName(), toValue(obj.get(p.getName()), p));
        }
        return map;
    }

    /**
     * A reference (complex property) becomes its primary key, and any other nested record becomes
     * a map through recursion. Collections such as entry rows become lists, and multi-language
     * text becomes the current-language string.
     */
    private static Object toValue(Object value, IDataEntityProperty p) {
        if (value instanceof DynamicObject) {
            return p instanceof DynamicComplexProperty ? ((DynamicObject) value).getPkValue() : toMap((DynamicObject) value);
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object row : (Collection<?>) value) {
                // Collection elements that are not records are kept unchanged.
                list.add(row instanceof DynamicObject ? toMap((DynamicObject) row) : row);
            }
            return list;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value;
    }
}
