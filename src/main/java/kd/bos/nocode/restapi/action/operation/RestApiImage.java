/*
 * Uploads files to the file service, streams them back, and holds the helpers that
 * RestApiAttachment reuses. A POST reads the multipart files, stores each one and returns its name
 * and URL. If the query string binds a record and field, the entries are appended to that field's
 * JSON list and the record is saved. A GET passes the url parameter to download.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileService;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.HttpMethod;
import kd.bos.nocode.restapi.common.constant.HttpStatus;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.result.RestApiFile;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;
import kd.bos.nocode.restapi.servlet.utils.ApiStreamUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 图片：POST（multipart）把文件存入文件服务，返回 [{name, url}]；查询串给出 id 与 field 时，
 * 再追加到该记录图片字段的 JSON 列表中。GET ?url=... 以文件流取回。
 */
public class RestApiImage extends AbstractEntryRestApiOperation<Object> {

    public RestApiImage(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public RestApiServiceData<Object> invoke() {
        long start = System.currentTimeMillis();
        // GET reads only the url parameter; a blank or unknown URL ends in a not-found error from
        // download.
        if (request.getHttpMethod() == HttpMethod.GET) {
            return RestApiServiceData.ofTrue(download(request.getHttpQueryString().get("url")),
                    System.currentTimeMillis() - start);
        }
        List<Map<String, Object>> images = new ArrayList<>();
        for (RestApiFile file : uploadedFiles()) {
            Map<String, Object> image = new LinkedHashMap<>();
            image.put("name", file.getName());
            image.put("url", store(file));
            images.add(image);
        }
        // Files are stored before the record is resolved, so an invalid id or field still leaves
        // the uploads in the file service.
        DynamicObject record = boundRecord();
        if (record != null) {
            String field = request.getHttpQueryString().get("field");
            String old = record.getString(field);
            // The field holds a JSON array, and a blank value counts as empty. For example, an old
            // value with one {name, url} entry plus two uploads is saved as a three-entry array,
            // older entries first.
            List<Object> list = StringUtils.isBlank(old) ? new ArrayList<>() : JSON.parseArray(old);
            list.addAll(images);
            record.set(field, JSON.toJSONString(list));
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
        return RestApiServiceData.ofTrue(images, System.currentTimeMillis() - start);
    }

    /**
     * Uploads the bytes under the current tenant and returns the string FileService gives back,
     * which download later takes as url.
     */
    static String store(RestApiFile file) {
        return FileService.upload(RequestContext.get().getTenantId(), file.getName(), file.getContentType(), file.getData());
    }

    /**
     * Shared by both GET paths. A blank url skips the lookup and, like a missing file, raises a
     * not-found RestApiException naming the url.
     */
    static RestApiFile download(String url) {
        FileService.StoredFile file = StringUtils.isBlank(url) ? null : FileService.download(url);
        if (file == null) {
            throw new RestApiException(HttpStatus.NOT_FOUND.getStatusCode(), ResManager.loadKDString("文件 %1$s 不存在", "RestApiImage_0",
                    "bos-nocode-core", url));
        }
        return new RestApiFile(file.name, file.contentType, false, file.data);
    }

    /** 请求中的文件（表单域除外）；不是 multipart 或没有文件时拒绝 */
    static List<RestApiFile> uploadedFiles() {
        HttpServletRequest req = RestApiContext.getRequest();
        // A missing servlet request and a non-multipart body are both refused before parsing.
        if (req == null || !ServletFileUpload.isMultipartContent(req)) {
            throw new RestApiException(ResManager.loadKDString("文件上传：multipart/form-data", "RestApiImage_1",
                    "bos-nocode-core"));
        }
        List<RestApiFile> files = new ArrayList<>();
        try {
            for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(req)) {
                // Plain form fields are skipped; only file parts are kept, with their bytes read
                // fully into memory.
                if (!item.isFormField()) {
                    files.add(new RestApiFile(item.getName(), item.getContentType(), false,
                            ApiStreamUtil.getBytesByFileItem(item)));
                }
                // delete runs for every parsed item, field or file, after its bytes are copied,
                // freeing any temporary storage that DiskFileItemFactory used.
                item.delete();
            }
        } catch (FileUploadException e) {
            throw new RestApiException(e);
        }
        // A multipart body that carries only form fields ends here.
        if (files.isEmpty()) {
            throw new RestApiException(ResManager.loadKDString("文件上传获取失败", "RestApiImage_2", "bos-nocode-core"));
        }
        return files;
    }

    /** 查询串 id 与 field 所指的记录（field 须是表单字段）；没有 id 时为 null */
    DynamicObject boundRecord() {
        Map<String, String> query = request.getHttpQueryString();
        // With no id, or on a system form, no record is bound and the upload is not attached
        // anywhere.
        if (StringUtils.isBlank(query.get("id")) || isSysFormId()) {
            return null;
        }
        String entity = NcEntityTypeUtil.getRealBillEntityNumber(getFormId());
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        // The field is checked against the entity's properties before the record is loaded, so an
        // unknown field fails without a database read.
        if (StringUtils.isBlank(query.get("field")) || type.getProperty(query.get("field")) == null) {
            throw new RestApiException(ResManager.loadKDString("表单 %1$s 没有字段 %2$s", "RestApiImage_3",
                    "bos-nocode-core", getFormId(), query.get("field")));
        }
        DynamicObject record = BusinessDataServiceHelper.loadSingle(
                NcEntityTypeUtil.convertPKValueType(type, query.get("id")), entity);
        if (record == null) {
            throw new RestApiException(ResManager.loadKDString("id 为 %1$s 的记录不存在", "RestApiImage_4",
                    "bos-nocode-core", query.get("id")));
        }
        return record;
    }
}
