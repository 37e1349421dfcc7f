/*
 * Renders one record through the print service and returns it as an HTML file. The record id comes
 * from the id query parameter, or else from the first element of the request's ids. The loaded
 * record is passed to PrintService.print, and the bytes are wrapped with an HTML content type.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.result.RestApiFile;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.print.PrintService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 打印：查询串 id 所指记录由打印服务渲染为 HTML 文档（&lt;表单&gt;_&lt;id&gt;.html）
 */
public class RestApiPrint extends AbstractEntryRestApiOperation<RestApiFile> {

    public RestApiPrint(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public RestApiServiceData<RestApiFile> invoke() {
        long start = System.currentTimeMillis();
        String id = request.getHttpQueryString().get("id");
        // The query parameter takes precedence; when several ids are given, only the first is
        // printed.
        if (StringUtils.isBlank(id) && request.getIds() != null && !request.getIds().isEmpty()) {
            id = String.valueOf(request.getIds().get(0));
        }
        String entity = NcEntityTypeUtil.getRealBillEntityNumber(getFormId());
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject record = StringUtils.isBlank(id) ? null
                : BusinessDataServiceHelper.loadSingle(NcEntityTypeUtil.convertPKValueType(type, id), entity);
        // A missing id and an id without a record both end here; the message then shows the id, or
        // null.
        if (record == null) {
            throw new RestApiException(ResManager.loadKDString("id 为 %1$s 的记录不存在", "RestApiPrint_0",
                    "bos-nocode-core", id));
        }
        byte[] html = PrintService.print(entity + " " + record.getPkValue(), record);
        // The file name joins entity and key; for example, entity abc with key 42 yields
        // abc_42.html.
        return RestApiServiceData.ofTrue(new RestApiFile(entity + "_" + record.getPkValue() + ".html",
                "text/html;charset=UTF-8", false, html), System.currentTimeMillis() - start);
    }
}
