/*
 * Stores uploaded files as attachment records and streams them back. A GET resolves a file URL,
 * either directly or through a stored attachment's url, and hands it to the inherited download. A
 * POST stores each multipart file and saves one bos_attachment per file. It can link those
 * attachments as rows of a record's attachment field, and it returns each attachment's id with its
 * saved values.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.HttpMethod;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.result.RestApiFile;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 附件：POST（multipart）把文件存入文件服务并记为附件（bos_attachment：name、type、size、createtime、url），
 * 返回附件信息；查询串给出 id 与 field 时，再作为该记录附件字段的行（fbasedataid）加入。
 * GET ?url=... 或 ?attachment_id=... 以文件流取回。
 */
public class RestApiAttachment extends RestApiImage {
    private static final String ATTACHMENT = "bos_attachment";

    public RestApiAttachment(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public RestApiServiceData<Object> invoke() {
        long start = System.currentTimeMillis();
        Map<String, String> query = request.getHttpQueryString();
        if (request.getHttpMethod() == HttpMethod.GET) {
            String url = query.get("url");
            // The url parameter wins over attachment_id. An unknown attachment id leaves url null,
            // so download answers with not found.
            if (StringUtils.isBlank(url) && StringUtils.isNotBlank(query.get("attachment_id"))) {
                DynamicObject att = BusinessDataServiceHelper.loadSingle(Long.valueOf(query.get("attachment_id").trim()),
                        ATTACHMENT);
                url = att == null ? null : att.getString("url");
            }
            return RestApiServiceData.ofTrue(download(url), System.currentTimeMillis() - start);
        }
        // The bound record is resolved before any file is stored, so a bad id or field fails
        // without uploading anything.
        DynamicObject record = boundRecord();
        List<DynamicObject> attachments = new ArrayList<>();
        for (RestApiFile file : uploadedFiles()) {
            DynamicObject att = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT);
            att.set("name", file.getName());
            att.set("type", file.getContentType());
            att.set("size", (long) file.getData().length);
            att.set("createtime", new Date());
            att.set("url", store(file));
            attachments.add(att);
        }
        // All attachments are saved in one call, before they are linked and before their ids are
        // read for the result.
        SaveServiceHelper.save(attachments.toArray(new DynamicObject[0]));
        if (record != null) {
            Object rows = record.get(query.get("field"));
            // This check runs after the attachments are already saved, so a field that is not a
            // collection still leaves them stored.
            if (!(rows instanceof DynamicObjectCollection)) {
                throw new RestApiException(ResManager.loadKDString("字段 %1$s 不是附件字段", "RestApiAttachment_0",
                        "bos-nocode-core", query.get("field")));
            }
            DynamicObjectCollection collection = (DynamicObjectCollection) rows;
            for (DynamicObject att : attachments) {
                // Each attachment becomes a new row of the field's entry type and refers to the
                // attachment through fbasedataid.
                DynamicObject row = collection.getDynamicObjectType().createInstance();
                row.set("fbasedataid", att);
                collection.add(row);
            }
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject att : attachments) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", att.getPkValue());
            // The fixed key order keeps each result map as {id, name, type, size, createtime,
            // url}.
            for (String key : new String[]{"name", "type", "size", "createtime", "url"}) {
                map.put(key, att.get(key));
            }
            result.add(map);
        }
        return RestApiServiceData.ofTrue(result, System.currentTimeMillis() - start);
    }
}
