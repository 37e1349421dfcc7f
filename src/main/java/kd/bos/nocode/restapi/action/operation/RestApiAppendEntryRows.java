/*
 * REST operation that changes entry rows of existing bills and saves them. validator rejects an
 * empty data list; invoke checks the template, resolves the real entity and its type, then hands
 * each data item to BillDataHelper.changeEntryRows with its position, collecting the per-item
 * results into one save result timed from the start. The public constructor always sets append to
 * true, while subclasses pass their own value through the protected one.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.BillDataHelper;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * data 为 {id: 单据主键, 子单据体标识: 行列表}（一条或一组），见 BillDataHelper.changeEntryRows；删除行见 RestApiDeleteEntryRows
 */
public class RestApiAppendEntryRows extends AbstractEntryRestApiOperation<List<RestApiSaveItemData>> {
    /**
     * Fixed at construction and passed to changeEntryRows for every item.
     */
    private final boolean append;

    public RestApiAppendEntryRows(RestApiRequest<Map<String, Object>> request) {
        this(request, true);
    }

    protected RestApiAppendEntryRows(RestApiRequest<Map<String, Object>> request, boolean append) {
        super(request);
        this.append = append;
    }

    @Override
    public void validator() {
        if (dataPair.getValue().isEmpty()) {
            throw new RestApiException(ResManager.loadKDString("请求参数 data 数据为空", "RestApiAppendEntryRows_0",
                    "bos-nocode-core"));
        }
    }

    @Override
    public RestApiServiceData<List<RestApiSaveItemData>> invoke() {
        long start = System.currentTimeMillis();
        NoCodeTemplateUtil.templateCheck(new RestApiParam(request));
        String entity = NcEntityTypeUtil.getRealBillEntityNumber(getFormId());
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<RestApiSaveItemData> items = new ArrayList<>();
        for (int i = 0; i < dataPair.getValue().size(); i++) {
            // Items are numbered from 1, e.g. the third data item is passed as 3.
            items.add(BillDataHelper.changeEntryRows(entity, type, dataPair.getValue().get(i), i + 1, append));
        }
        return BillDataHelper.saveResult(items, start);
    }
}
