/*
 * Deletes the form's records whose primary keys are in the request's ids, after the template
 * check. The matching rows are queried first to build the per-record result. They are then removed
 * with the same filter in one delete call.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.StatusServiceSupport;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 删除：按 ids 选出的记录；没有 ids 时拒绝
 */
public class RestApiDelete extends AbstractEntryRestApiOperation<RestBaseFilterResult> {

    public RestApiDelete(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public RestApiServiceData<RestBaseFilterResult> invoke() {
        long start = System.currentTimeMillis();
        NoCodeTemplateUtil.templateCheck(new RestApiParam(request));
        String entity = NcEntityTypeUtil.getRealBillEntityNumber(getFormId());
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String pk = type.getPrimaryKey().getName();
        List<Object> ids = StatusServiceSupport.ids(request, type);
        // An empty id list is refused before any query or delete runs.
        if (ids.isEmpty()) {
            throw new RestApiException(ResManager.loadKDString("请传入要删除记录的 ids", "RestApiDelete_0",
                    "bos-nocode-core"));
        }
        QFilter[] array = new QFilter(pk, "in", ids).toArray();
        RestBaseFilterResult result = new RestBaseFilterResult();
        int index = 0;
        // Only ids that exist appear in the result, numbered from 1 in query order. For example,
        // ids [5, 9] with only 9 present give one item {id 9, billIndex 1}.
        for (DynamicObject row : QueryServiceHelper.query(entity, pk, array, null)) {
            RestBaseFilterItemData item = new RestBaseFilterItemData();
            item.setId(row.get(pk));
            item.setBillIndex(++index);
            item.setBillStatus(true);
            result.getResult().add(item);
        }
        // The delete follows the query, so the result lists the rows as they were before removal,
        // and every listed item is marked successful.
        DeleteServiceHelper.delete(entity, array);
        return RestApiServiceData.ofTrue(result, System.currentTimeMillis() - start);
    }
}
