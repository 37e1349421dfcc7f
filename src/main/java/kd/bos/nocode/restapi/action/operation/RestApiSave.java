/*
 * Creates or updates the form's records from a list of field maps. invoke runs the template check,
 * maps aliases to field names and checks the record-count limit for new records. It then saves
 * each map on its own through saveOne and hands the per-item results to BillDataHelper.saveResult.
 * An item's failure is recorded on that item and does not stop the others.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveRowErrorData;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.BillDataHelper;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.util.OpenApiAliasHelper;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存：data 为一条或一组记录，带主键的更新，不带的新增；每条的结果为其 id 与编码，或行错误
 */
public class RestApiSave extends AbstractEntryRestApiOperation<List<RestApiSaveItemData>> {

    public RestApiSave(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public void validator() {
        // An empty data list is refused before invoke runs.
        if (dataPair.getValue().isEmpty()) {
            throw new RestApiException(ResManager.loadKDString("请求参数 data 数据为空", "RestApiSave_1",
                    "bos-nocode-core"));
        }
    }

    @Override
    public RestApiServiceData<List<RestApiSaveItemData>> invoke() {
        long start = System.currentTimeMillis();
        NoCodeTemplateUtil.templateCheck(new RestApiParam(request));
        String entity = NcEntityTypeUtil.getRealBillEntityNumber(getFormId());
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String pk = type.getPrimaryKey().getName();
        List<Map<String, Object>> list = OpenApiAliasHelper.replaceAlias2Field(entity, dataPair.getValue());
        // Maps with a blank primary key are inserts; for example, three maps of which one has an
        // id give inserts = 2.
        int inserts = (int) list.stream().filter(m -> StringUtils.isBlank(m.get(pk))).count();
        // The limit check runs only when there are inserts. If it returns a message that is not
        // blank, the whole request fails before any record is saved.
        String limit = inserts == 0 ? "" : NcEntityTypeUtil.checkRecordCount(getFormId(), inserts);
        if (StringUtils.isNotBlank(limit)) {
            throw new RestApiException(limit);
        }
        List<RestApiSaveItemData> items = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            // billIndex is the 1-based position in the data list.
            items.add(saveOne(entity, type, pk, list.get(i), i + 1));
        }
        return BillDataHelper.saveResult(items, start);
    }

    private static RestApiSaveItemData saveOne(String entity, MainEntityType type, String pk, Map<String, Object> values,
            int index) {
        RestApiSaveItemData item = new RestApiSaveItemData();
        item.setBillIndex(index);
        try {
            Object id = values.get(pk);
            DynamicObject obj;
            if (StringUtils.isBlank(id)) {
                obj = BusinessDataServiceHelper.newDynamicObject(entity);
                // New records get initial billstatus and enable values only when the entity has
                // those properties.
                if (type.getProperty("billstatus") != null) {
                    obj.set("billstatus", "A");
                }
                if (type.getProperty("enable") != null) {
                    obj.set("enable", "1");
                }
            } else {
                // A missing record raises an exception, which the catch below turns into an item
                // error.
                obj = BusinessDataServiceHelper.loadSingle(NcEntityTypeUtil.convertPKValueType(type, String.valueOf(id)), entity);
                if (obj == null) {
                    throw new RestApiException(ResManager.loadKDString("id 为 %1$s 的记录不存在", "RestApiSave_0",
                            "bos-nocode-core", id));
                }
            }
            List<RestApiSaveRowErrorData> errors = BillDataHelper.fill(obj, values);
            // Required fields are checked only when filling produced no errors, so an item reports
            // one kind of error list.
            if (errors.isEmpty()) {
                errors = BillDataHelper.checkRequired(obj);
            }
            if (!errors.isEmpty()) {
                item.setBillStatus(false);
                item.getErrors().addAll(errors);
                // Items with errors return without saving, and their billStatus is false.
                return item;
            }
            SaveServiceHelper.save(new DynamicObject[]{obj});
            item.setId(String.valueOf(obj.getPkValue()));
            item.setNumber(BillDataHelper.number(obj));
            item.setBillStatus(true);
        } catch (RuntimeException e) {
            item.addError(e);
        }
        return item;
    }
}
