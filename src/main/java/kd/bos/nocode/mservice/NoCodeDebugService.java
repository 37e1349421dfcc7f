/*
 * Maintenance service called through .do actions. It shows designer metadata, table layouts and
 * jars on the classpath, rebuilds reference-table relations, clears stale workflow status, and
 * exports or imports the form documents of an app. Form ids come from the app-form relation table,
 * and documents are loaded in the request language by doc, which throws when a form is missing. An
 * export zips or joins the documents, uploads the file and returns a download URL. An import saves
 * each document and rebinds the form to exactly one app.
 */
package kd.bos.nocode.mservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.restapi.common.result.RestApiFile;
import kd.bos.nocode.util.TableMetaUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.url.UrlService;

/**
 * 元数据查看与数据维护（NoCodeAction 的 .do 调用）
 */
public class NoCodeDebugService {
    private static final String PROJECT = "bos-nocode-core";
    private static final String REL_FORM = "bos_devportal_unitrelform";
    private static final String FORM_META = "formmeta";

    public String getFormMetadata(String formId) {
        // The formmeta part of the document is returned as JSON. A form with no document throws in
        // doc.
        return JSON.toJSONString(doc(formId).get(FORM_META));
    }

    public String getEntityMetadata(String entityId) {
        return JSON.toJSONString(doc(entityId).get("entitymeta"));
    }

    /** 表单各表及其列 */
    public String getTableInfo(String formId) {
        List<Map<String, Object>> tables = new ArrayList<>();
        // formId is used as the entity number for the runtime entity type. Tables are added before
        // their child tables.
        addTable(tables, EntityMetadataCache.getDataEntityType(formId));
        return JSON.toJSONString(tables);
    }

    /**
     * Adds one entry holding the entity name, table alias and columns, then recurses into each
     * collection property. A header with one table therefore gives [header, table].
     */
    private static void addTable(List<Map<String, Object>> tables, DynamicObjectType type) {
        Map<String, Object> columns = new LinkedHashMap<>();
        Map<String, Object> table = new LinkedHashMap<>();
        table.put("entity", type.getName());
        table.put("table", type.getAlias());
        table.put("columns", columns);
        tables.add(table);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                addTable(tables, ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType());
            } else if (!(p instanceof DynamicComplexProperty) && p.getAlias() != null) {
                // Columns map the alias to the simple Java type name, for example String.
                columns.put(p.getAlias(), p.getPropertyType().getSimpleName());
            }
        }
    }

    /** 类路径上文件名含 jarname 的 jar */
    public String getJarInfo(String jarname) {
        // Starts from the java.class.path entries and adds the URLs of every URLClassLoader up the
        // context loader chain. The LinkedHashSet removes duplicate paths and keeps their first
        // order.
        Set<String> paths = new LinkedHashSet<>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
        for (ClassLoader cl = Thread.currentThread().getContextClassLoader(); cl != null; cl = cl.getParent()) {
            if (cl instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) cl).getURLs()) {
                    paths.add(new File(url.getPath()).getPath());
                }
            }
        }
        List<Map<String, Object>> jars = new ArrayList<>();
        for (String path : paths) {
            File file = new File(path);
            // A blank jarname matches nothing, so the method returns the not-found message.
            if (StringUtils.isBlank(jarname) || !file.getName().endsWith(".jar") || !file.getName().contains(jarname)) {
                continue;
            }
            Map<String, Object> jar = new LinkedHashMap<>();
            jar.put("file", file.getAbsolutePath());
            jar.put("size", file.length());
            jar.put("time", new Date(file.lastModified()).toString());
            try (JarFile jf = new JarFile(file)) {
                // The jar is closed by try-with-resources. A jar without a manifest gets empty
                // attributes and a null version.
                Attributes attrs = jf.getManifest() == null ? new Attributes() : jf.getManifest().getMainAttributes();
                // Implementation-Version is preferred, with Bundle-Version used when it is
                // missing.
                jar.put("version", attrs.getValue("Implementation-Version") != null ? attrs.getValue("Implementation-Version") : attrs.getValue("Bundle-Version"));
            } catch (IOException e) {
                // When the jar cannot be read, the version slot holds the error message.
                jar.put("version", e.getMessage());
            }
            jars.add(jar);
        }
        return jars.isEmpty() ? ResManager.loadKDString("类路径上没有名称含 %1$s 的 jar", "NoCodeDebugService_0", PROJECT, jarname)
                : JSON.toJSONString(jars);
    }

    /** 按标记修复数据：refTable 重建各表单的关联表格关系 */
    public String fixupData(String tag) {
        // refTable is the only known tag. Any other tag returns a message and changes nothing.
        if (!"refTable".equals(tag)) {
            return ResManager.loadKDString("未知的修复标记：%1$s", "NoCodeDebugService_1", PROJECT, tag);
        }
        Map<String, Object> changed = new LinkedHashMap<>();
        // null selects the forms of every app.
        Set<String> forms = formIds(null);
        for (String formId : forms) {
            // The reference set is taken before the rebuild so a change can be detected
            // afterwards.
            Set<String> before = refForms(formId);
            try {
                Map<String, Object> content = doc(formId);
                FormMetadata fm = (FormMetadata) new FormMetadataConverter().convertTo(content);
                // The document is converted into FormMetadata and its reference-table rows are
                // saved again from it.
                TableMetaUtils.saveRefTableMetas(content, fm, fm.getEntityMetadata());
                Set<String> after = refForms(formId);
                // The sets are sorted TreeSets, so only a real change of referenced forms is
                // reported, not a change of order.
                if (!before.equals(after)) {
                    changed.put(formId, after);
                }
            } catch (RuntimeException e) {
                // A failing form records its message and the loop goes on with the next form.
                changed.put(formId, e.getMessage());
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("tag", tag);
        // Reports how many forms were processed, changed or not.
        result.put("forms", forms.size());
        result.put("changed", changed);
        return JSON.toJSONString(result);
    }

    private static Set<String> refForms(String formId) {
        Set<String> ids = new TreeSet<>();
        for (DynamicObject row : QueryServiceHelper.query(TableMetaUtils.BOS_NC_REFTABLE, "refformid",
                new QFilter("formid", "=", formId).toArray())) {
            ids.add(row.getString("refformid"));
        }
        return ids;
    }

    /** 单据的流程已不存在时清除其流程标记（提交状态退回暂存） */
    public String clearInvalidWfInfo(String entityNumber, String pkId) {
        // Loads the record by pk from the given entity, returning null when it is absent.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, entityNumber);
        if (bill == null) {
            return ResManager.loadKDString("单据 %1$s 不存在", "NoCodeDebugService_2", PROJECT, pkId);
        }
        // A workflow counts as running when any started process has this record's pk, as text, as
        // its businessKey.
        boolean running = NoCodeWorkflowServiceHelper.getStartedProcesses().stream()
                .anyMatch(p -> String.valueOf(bill.getPkValue()).equals(p.get("businessKey")));
        // Only a record with no running process whose billstatus is "B" is changed. Every other
        // case returns the no-invalid-info message.
        if (running || !bill.containsProperty("billstatus") || !"B".equals(bill.getString("billstatus"))) {
            return ResManager.loadKDString("单据 %1$s 没有无效的流程信息", "NoCodeDebugService_3", PROJECT, pkId);
        }
        // Sets billstatus to "A" and saves only that record.
        bill.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return ResManager.loadKDString("已清除单据 %1$s 的流程信息", "NoCodeDebugService_4", PROJECT, pkId);
    }

    public String exportMetaByApp(String appId) throws IOException {
        List<Map<String, Object>> docs = appDocs(appId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The zip stream is closed before toByteArray, so the archive is complete when its bytes
        // are read.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map<String, Object> doc : docs) {
                // Each document becomes one entry named after its form id.
                zip.putNextEntry(new ZipEntry(doc.get("id") + ".json"));
                zip.write(JSON.toJSONString(doc).getBytes(StandardCharsets.UTF_8));
            }
        }
        // An app without forms uploads nothing and returns null.
        return docs.isEmpty() ? null : store(appId + ".zip", "application/zip", out.toByteArray());
    }

    public String exportJsonMetaByApp(String appId) {
        List<Map<String, Object>> docs = appDocs(appId);
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("appId", appId);
        file.put("forms", docs);
        // The JSON file holds the app id and the documents, which is the shape importMetaByApp
        // reads back.
        return docs.isEmpty() ? null
                : store(appId + ".json", "application/json", JSON.toJSONString(file).getBytes(StandardCharsets.UTF_8));
    }

    private static String store(String name, String type, byte[] data) {
        // The bytes are uploaded under the tenant of the request. The returned link carries the
        // stored path URL-encoded as its url parameter.
        String path = FileService.upload(RequestContext.get().getTenantId(), name, type, data);
        return UrlService.getDomainContextUrl() + "/nocode/v2/nocode_sys/image/image?url="
                + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }

    /**
     * Loads every form of the app, tagging each document with its id and writing the app id into
     * formmeta as BizappId. One missing form makes doc throw and the whole export fails.
     */
    private static List<Map<String, Object>> appDocs(String appId) {
        List<Map<String, Object>> docs = new ArrayList<>();
        for (String formId : formIds(appId)) {
            Map<String, Object> doc = doc(formId);
            doc.put("id", formId);
            ((Map<String, Object>) doc.get(FORM_META)).put("BizappId", appId);
            docs.add(doc);
        }
        return docs;
    }

    /** 导入导出文件（zip 或 json）中的表单，存入各自的应用 */
    public String importMetaByApp(RestApiFile file) throws IOException {
        byte[] data = file.getData();
        List<Map<String, Object>> docs = new ArrayList<>();
        String appId = null;
        // Data starting with "PK", the zip signature, is read as a zip. Anything else is read as
        // JSON text.
        if (data.length > 1 && data[0] == 'P' && data[1] == 'K') {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
                while (zip.getNextEntry() != null) {
                    // Each zip entry is parsed as one document. appId stays null, so each document
                    // keeps its own BizappId.
                    docs.add(JSON.parseObject(new String(zip.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
        } else {
            JSONObject json = JSON.parseObject(new String(data, StandardCharsets.UTF_8));
            appId = json.getString("appId");
            // A JSON export holds a forms array. Any other object is taken as a single document.
            if (json.containsKey("forms")) {
                json.getJSONArray("forms").forEach(d -> docs.add((Map<String, Object>) d));
            } else {
                docs.add(json);
            }
        }
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> doc : docs) {
            Map<String, Object> formMeta = (Map<String, Object>) doc.get(FORM_META);
            // An app id from the file overrides the BizappId of each document.
            String app = appId != null ? appId : (String) formMeta.get("BizappId");
            formMeta.put("BizappId", app);
            Map<String, Object> result = new NoCodeDesignerData().save(doc, false, true);
            // Only a successful save rebinds the form. Existing relation rows are deleted before
            // one new row is saved, so the form ends up in exactly one app.
            if (Boolean.TRUE.equals(result.get("success"))) {
                String formId = (String) result.get("id");
                DeleteServiceHelper.delete(REL_FORM, new QFilter("form", "=", formId).toArray());
                DynamicObject rel = BusinessDataServiceHelper.newDynamicObject(REL_FORM);
                rel.set("bizapp", app);
                rel.set("form", formId);
                SaveServiceHelper.save(new DynamicObject[]{rel});
            }
            // Every result gets the app id, whether or not the save succeeded.
            result.put("appId", app);
            results.add(result);
        }
        return JSON.toJSONString(results);
    }

    /** 应用（appId 为 null 时所有应用）的表单 */
    private static Set<String> formIds(String appId) {
        // A null appId means no filter, so the relation rows of every app are read. The TreeSet
        // sorts the ids and removes duplicates.
        QFilter[] filters = appId == null ? null : new QFilter("bizapp", "=", appId).toArray();
        Set<String> ids = new TreeSet<>();
        for (DynamicObject row : QueryServiceHelper.query(REL_FORM, "form", filters)) {
            ids.add(row.getString("form"));
        }
        return ids;
    }

    private static Map<String, Object> doc(String formId) {
        Map<String, Object> doc = MetadataDao.loadDesignerMetadata(formId, RequestContext.get().getLang());
        if (doc == null) {
            // A missing document throws instead of returning null, so callers can use the result
            // directly.
            throw new IllegalArgumentException(ResManager.loadKDString("表单 %1$s 不存在", "NoCodeDebugService_5", PROJECT, formId));
        }
        return doc;
    }
}
