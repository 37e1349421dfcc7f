/*
 * Shared base for operations that move a status field from one value to another. change resolves
 * the entity and gathers ids through ids. It checks the form has the field, loads all records in
 * one call, and compares each record's field with the expected before-value. Matches get the
 * after-value and are saved together in a single save at the end. Each requested id yields one
 * result item in request order. Missing or non-matching records get errors without stopping the
 * rest.
 */
package kd.bos.nocode.restapi.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 状态类操作：所选记录的状态字段（单据状态 billstatus 的 A 暂存、B 已提交、C 已审核，或使用状态 enable 的 1、0）
 * 须为操作前的值，改为操作后的值；每条记录一个结果，不符合的记下错误。
 */
public abstract class StatusServiceSupport {
    /**
     * These are the field names subclasses pass to change, which throws if the form lacks the
     * field.
     */
    protected static final String BILL_STATUS = "billstatus";
    protected static final String ENABLE = "enable";

    /** 要操作的记录：请求的 ids，否则 data 中各记录的主键；转为表单主键的类型 */
    public static List<Object> ids(RestApiRequest<Map<String, Object>> request, MainEntityType type) {
        // Request ids take precedence even when the body also has data; a non-null but empty ids
        // list yields no ids.
        List<Object> raw = new ArrayList<>();
        if (request.getIds() != null) {
            raw.addAll(request.getIds());
        } else if (request.getData() != null) {
            Object data = request.getData().get("data");
            // data may be a list of records or a single record map; anything else contributes no
            // ids.
            List<?> list = data instanceof List ? (List<?>) data : data instanceof Map ? List.of(data) : List.of();
            String pk = type.getPrimaryKey().getName();
            for (Object item : list) {
                // Items that are not maps, or that have no primary key value, are skipped
                // silently.
                if (item instanceof Map && ((Map<?, ?>) item).get(pk) != null) {
                    raw.add(((Map<?, ?>) item).get(pk));
                }
            }
        }
        List<Object> ids = new ArrayList<>(raw.size());
        for (Object id : raw) {
            // Duplicates are kept, so one record can appear twice in the result.
            ids.add(NcEntityTypeUtil.convertPKValueType(type, String.valueOf(id)));
        }
        return ids;
    }

    protected RestApiServiceData<RestBaseFilterResult> change(RestBaseFilterParam param, String field, String from,
            String to, String refused) {
        long start = System.currentTimeMillis();
        NoCodeTemplateUtil.templateCheck(param);
        String entity = NcEntityTypeUtil.getRealBillEntityNumber(param.getFormId());
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> ids = ids(param.getRequest(), type);
        // Nothing is loaded or saved when no ids are given.
        if (ids.isEmpty()) {
            throw new RestApiException(ResManager.loadKDString("请传入要操作记录的 ids", "StatusServiceSupport_0",
                    "bos-nocode-core"));
        }
        // The field is checked before loading, so a form without it fails as a whole rather than
        // per record.
        if (type.getProperty(field) == null) {
            throw new RestApiException(ResManager.loadKDString("表单 %1$s 没有字段 %2$s", "StatusServiceSupport_1",
                    "bos-nocode-core", param.getFormId(), field));
        }
        Map<String, DynamicObject> byId = new HashMap<>();
        // Records are keyed by the string form of their primary key, so lookup works whichever
        // numeric type the converted ids have.
        for (DynamicObject obj : BusinessDataServiceHelper.load(ids.toArray(), type)) {
            byId.put(String.valueOf(obj.getPkValue()), obj);
        }
        RestBaseFilterResult result = new RestBaseFilterResult();
        List<DynamicObject> changed = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            RestBaseFilterItemData item = new RestBaseFilterItemData();
            item.setId(ids.get(i));
            // The index is 1-based and follows the request order.
            item.setBillIndex(i + 1);
            DynamicObject obj = byId.get(String.valueOf(ids.get(i)));
            // A missing record gets an error but no number.
            if (obj == null) {
                item.getErrors().add(ResManager.loadKDString("id 为 %1$s 的记录不存在", "StatusServiceSupport_2",
                        "bos-nocode-core", ids.get(i)));
            } else if (!from.equals(text(obj.get(field)))) {
                item.setNumber(BillDataHelper.number(obj));
                item.getErrors().add(refused);
            } else {
                item.setNumber(BillDataHelper.number(obj));
                // The new value is only in memory until the single save after the loop.
                obj.set(field, to);
                changed.add(obj);
                item.setBillStatus(true);
            }
            result.getResult().add(item);
        }
        // Saving happens only when at least one record matched, and the response is still
        // successful when every item has errors.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return RestApiServiceData.ofTrue(result, System.currentTimeMillis() - start);
    }

    /**
     * Booleans map to "1" or "0" so the enable field can be compared as text; null maps to "",
     * which matches no before-value used here.
     */
    private static String text(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value == null ? "" : String.valueOf(value);
    }
}
