/*
 * Builds, checks and saves no-code form designer documents. Each document is a nested map with a
 * formmeta part and an entitymeta part, and each part holds an Items list of element maps linked
 * by ParentId. The public methods take or load such a document, edit its Items lists in place
 * through the private helpers, and pass it to MetadataDao.saveDesignerMetadata. Both save methods
 * run check first and answer with the map built by result, so nothing is stored when errors are
 * found. The field-maintenance methods load another form's stored document, return quietly when
 * none exists, and save it back after editing.
 */
package kd.bos.nocode.design;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.nocode.util.TableMetaUtils;
import kd.bos.nocode.utils.FormMetaUtil;

/**
 * 无代码表单设计数据：新建空白模型、按模板生成、保存（校验、关联表格同步）以及被关联表单的字段维护。
 * 设计文档格式见平台的 MetadataDao。
 */
public class NoCodeDesignerData {
    private static final String FORM_META = "formmeta";
    private static final String ENTITY_META = "entitymeta";
    private static final String ITEMS = "Items";
    private static final String ID = "Id";
    private static final String KEY = "Key";
    private static final String NAME = "Name";
    private static final String PARENT_ID = "ParentId";
    private static final String FIELD_ID = "FieldId";
    private static final String SUCCESS = "success";
    private static final String ERRORS = "errors";
    private static final String PROJECT = "bos-nocode-core";
    /**
     * Each pair is an operation key, used as both key and type, and its default Chinese name,
     * whose resource ID is NoCodeDesignerData_op_ followed by the key.
     */
    private static final String[][] OPERATIONS = {{"save", "保存"}, {"delete", "删除"}, {"submit", "提交"},
            {"unsubmit", "撤销"}, {"audit", "审核"}, {"unaudit", "反审核"}};

    /**
     * A document with only the root layout item and root entity: a no-code bill for modelType "NoCodeModel", else a
     * custom dynamic form. Parameters: id (the number), name, bizappid, modelType.
     */
    public Map<String, Object> createBlankModel(Map<String, Object> parameters) {
        String number = (String) parameters.get("id");
        String modelType = (String) parameters.get("modelType");
        // Only the exact string NoCodeModel selects the no-code root types and the default
        // operations; null or any other value gives FormAp and MainEntity with no operations.
        boolean noCode = "NoCodeModel".equals(modelType);
        Map<String, Object> name = nameOf(parameters.get("name"));
        String bizAppId = (String) parameters.get("bizappid");
        // Both parts share the number as Id and Key, but each root item gets its Id from its own
        // genIdUrlFriendly call.
        Map<String, Object> formMeta = meta(number, name, bizAppId, item(noCode ? "NoCodeBillFormAp" : "FormAp", number, name));
        formMeta.put("ModelType", modelType);
        // The form part names its entity by the same number, matching the entity part's Id.
        formMeta.put("EntityId", number);
        Map<String, Object> entityMeta = meta(number, name, bizAppId, item(noCode ? "NoCodeBillEntity" : "MainEntity", number, name));
        if (noCode) {
            List<Map<String, Object>> operations = new ArrayList<>();
            for (String[] op : OPERATIONS) {
                Map<String, Object> operation = new LinkedHashMap<>();
                operation.put("key", op[0]);
                operation.put("type", op[0]);
                // The name map has a single entry for the current request's language, with the
                // text loaded when the model is built.
                operation.put("name", Collections.singletonMap(RequestContext.get().getLang(),
                        ResManager.loadKDString(op[1], "NoCodeDesignerData_op_" + op[0], PROJECT)));
                operation.put("validations", new ArrayList<>());
                operations.add(operation);
            }
            entityMeta.put("Operations", operations);
        }
        Map<String, Object> content = new LinkedHashMap<>();
        // The top-level id is the first place formId looks.
        content.put("id", number);
        content.put(FORM_META, formMeta);
        content.put(ENTITY_META, entityMeta);
        return content;
    }

    /**
     * Saves a new form (update false: a number already in use is refused) or an existing one. A template copy's
     * transient "fromTemplate" mark is not stored. Returns success, and errors (ErrorInfo) when refused.
     */
    public Map<String, Object> save(Map<String, Object> content, boolean fromTemplate, boolean update) {
        // The mark is removed before check and save, so it is never stored.
        if (fromTemplate) {
            content.remove("fromTemplate");
        }
        // update false means a new form, so check also refuses a number that already loads; the
        // same result shape is returned whether refused or saved.
        List<ErrorInfo> errors = check(content, !update);
        if (!errors.isEmpty()) {
            return result(content, errors);
        }
        MetadataDao.saveDesignerMetadata(content);
        return result(content, errors);
    }

    /**
     * Saves an edited form. With syncRefTables its referenced tables are processed first (relation rows, inner forms,
     * field edits of referenced forms; oldContent, else the stored document, gives the tables before the edit), and the
     * forms whose tables show this form are refreshed after.
     */
    public Map<String, Object> save(Map<String, Object> content, Map<String, Object> oldContent, boolean syncRefTables) {
        // isNew is false here, so an existing number is not refused; only a blank id or duplicate
        // field keys stop the save.
        List<ErrorInfo> errors = check(content, false);
        if (!errors.isEmpty()) {
            return result(content, errors);
        }
        // The id is read before content may be cleared and refilled below, and it is used both to
        // load the old document and for the refresh after saving.
        String formId = formId(content);
        if (syncRefTables) {
            FormMetadataConverter converter = new FormMetadataConverter();
            // The stored document is read before saveDesignerMetadata overwrites it, so it still
            // shows the tables as they were before the edit.
            Map<String, Object> old = oldContent != null ? oldContent : load(formId);
            // With neither oldContent nor a stored document, an empty EntityMetadata is passed as
            // the old entity.
            EntityMetadata oldEntity = old == null ? new EntityMetadata() : ((FormMetadata) converter.convertTo(old)).getEntityMetadata();
            FormMetadata formMetadata = (FormMetadata) converter.convertTo(content);
            // Referenced tables are processed before this form is stored.
            TableMetaUtils.saveRefTableMetas(content, formMetadata, oldEntity);
            for (ControlAp<?> ap : formMetadata.getItems()) {
                // refFieldEdit is dropped from every layout item after the referenced tables have
                // used it, so it is not carried into the rebuilt document.
                ap.getCustomProperties().remove("refFieldEdit");
            }
            Map<String, Object> rebuilt = formMetadata.buildDesignMeta(RequestContext.get().getLang());
            // The rebuilt document replaces the caller's map contents in place, so the caller's
            // content matches what is stored and result still reads its id.
            content.clear();
            content.putAll(rebuilt);
        }
        MetadataDao.saveDesignerMetadata(content);
        if (syncRefTables) {
            // The forms whose tables show this one are refreshed only after this form is stored.
            TableMetaUtils.asyncUpdateTableMeta(formId);
        }
        return result(content, errors);
    }

    /**
     * The template's document as a form of the given number: form, entity and root items take the number as key.
     */
    public FormMetadata generateTemplateMeta(Map<String, Object> metadata, String number) {
        FormMetadata formMeta = (FormMetadata) new FormMetadataConverter().convertTo(metadata);
        formMeta.setId(number);
        formMeta.setKey(number);
        // EntityId is set to the number, as createBlankModel does, so the form points at the
        // renamed entity.
        formMeta.getOthers().put("EntityId", number);
        EntityMetadata entityMeta = formMeta.getEntityMetadata();
        entityMeta.setId(number);
        entityMeta.setKey(number);
        Entity<?, ?> root = entityMeta.getRootEntity();
        // A template without a root entity keeps only the form and entity renames.
        if (root != null) {
            root.setKey(number);
        }
        for (ControlAp<?> ap : formMeta.getItems()) {
            // Only the first layout item with a blank ParentId, the root, is renamed; the loop
            // stops there.
            if (StringUtils.isBlank(ap.getParentId())) {
                ap.setKey(number);
                break;
            }
        }
        return formMeta;
    }

    /**
     * Applies field edits made in a table to the form it shows: {fieldKey: {"status": "delete"|"edit", "title": ...}}.
     */
    public void updateOrDel(String formId, Map<String, Object> fieldInfos) {
        Map<String, Object> content = load(formId);
        // When the form no longer has a stored document, nothing is changed.
        if (content == null) {
            return;
        }
        List<String> deleteKeys = new ArrayList<>();
        List<Map<String, String>> editKeys = new ArrayList<>();
        for (Map.Entry<String, Object> entry : fieldInfos.entrySet()) {
            // Each value must be a map; any status other than delete, including none, counts as an
            // edit. For example, {f1: {status: delete}, f2: {status: edit, title: Amount}} gives
            // deleteKeys [f1] and one edit of f2 to Amount.
            Map<String, Object> fieldInfo = (Map<String, Object>) entry.getValue();
            if ("delete".equals(fieldInfo.get("status"))) {
                deleteKeys.add(entry.getKey());
            } else {
                Map<String, String> edit = new HashMap<>(2);
                edit.put("fieldKey", entry.getKey());
                edit.put("fieldCaption", (String) fieldInfo.get("title"));
                editKeys.add(edit);
            }
        }
        deleteAndEdit(content, deleteKeys, editKeys);
        MetadataDao.saveDesignerMetadata(content);
    }

    /**
     * Brings an external form in step with a table that shows it: a table just turned external hands over all its
     * fields; otherwise only fields the form lacks are added. Then the deleted and renamed fields are applied.
     */
    public void updateFieldItem(String formId, Map<Field<?>, FieldAp> field2FieldAp, List<String> deleteKeys,
                                List<Map<String, String>> editKeys, boolean inner2Outer) {
        Map<String, Object> content = load(formId);
        if (content == null) {
            return;
        }
        if (inner2Outer) {
            // Clearing the root fields first means addFields finds no existing field keys to skip,
            // so every field of the table is added.
            removeRootFields(content);
        }
        addFields(content, field2FieldAp);
        // Deletes and renames run after the additions, so a field that is both added and deleted
        // ends up removed.
        deleteAndEdit(content, deleteKeys, editKeys);
        MetadataDao.saveDesignerMetadata(content);
    }

    /**
     * Replaces the fields of an inner form's root entity by the fields of the table that owns it.
     */
    public void deleteAndAddFields2Root(String formId, Map<Field<?>, FieldAp> field2FieldAp) {
        Map<String, Object> content = load(formId);
        if (content == null) {
            return;
        }
        // The root fields are cleared before adding, so the result holds only the table's fields.
        removeRootFields(content);
        addFields(content, field2FieldAp);
        MetadataDao.saveDesignerMetadata(content);
    }

    private List<ErrorInfo> check(Map<String, Object> content, boolean isNew) {
        List<ErrorInfo> errors = new ArrayList<>(1);
        String formId = formId(content);
        // A blank id returns at once with this single error, since the other checks need the id.
        if (StringUtils.isBlank(formId)) {
            errors.add(new ErrorInfo("id", ResManager.loadKDString("表单编码不能为空", "NoCodeDesignerData_0", PROJECT)));
            return errors;
        }
        // The existence check applies only to new forms and reads the stored document through
        // MetadataDao.
        if (isNew && load(formId) != null) {
            errors.add(new ErrorInfo("id", ResManager.loadKDString("表单编码【%1$s】已存在", "NoCodeDesignerData_1", PROJECT, formId)));
        }
        Set<String> keys = new HashSet<>();
        for (Map<String, Object> item : items(content, ENTITY_META)) {
            String key = (String) item.get(KEY);
            // Keys are compared case-insensitively and blank keys are skipped. Each repeat after
            // the first adds one error; for example, Name, name and NAME give two errors.
            if (StringUtils.isNotBlank(key) && !keys.add(key.toLowerCase())) {
                errors.add(new ErrorInfo(key, ResManager.loadKDString("字段标识【%1$s】重复", "NoCodeDesignerData_2", PROJECT, key)));
            }
        }
        return errors;
    }

    private static Map<String, Object> result(Map<String, Object> content, List<ErrorInfo> errors) {
        Map<String, Object> result = new HashMap<>(4);
        // The id may be null when the document has no id at either level.
        result.put("id", formId(content));
        result.put(SUCCESS, errors.isEmpty());
        if (!errors.isEmpty()) {
            // errors is present only when the save was refused, as a copy of the list.
            result.put(ERRORS, new ArrayList<>(errors));
        }
        return result;
    }

    private void removeRootFields(Map<String, Object> content) {
        // The entity root is the first entity item with a blank ParentId.
        String rootId = rootId(items(content, ENTITY_META));
        Set<String> removed = new HashSet<>();
        items(content, ENTITY_META).removeIf(item -> {
            // An item goes only if it hangs directly under the root and its _Type_ resolves to a
            // Field subclass; items of other types, and fields under other parents, stay.
            boolean field = rootId != null && rootId.equals(item.get(PARENT_ID))
                    && Field.class.isAssignableFrom(FormMetadataConverter.elementClass((String) item.get("_Type_"), true));
            if (field) {
                removed.add((String) item.get(ID));
            }
            return field;
        });
        // Layout items go when their FieldId names a removed field's Id.
        items(content, FORM_META).removeIf(item -> removed.contains(item.get(FIELD_ID)));
    }

    private void addFields(Map<String, Object> content, Map<Field<?>, FieldAp> field2FieldAp) {
        List<Map<String, Object>> entityItems = items(content, ENTITY_META);
        List<Map<String, Object>> formItems = items(content, FORM_META);
        String entityRootId = rootId(entityItems);
        String formRootId = rootId(formItems);
        Set<Object> keys = new HashSet<>();
        // The set is seeded with every entity item's Key, so existing keys are skipped.
        entityItems.forEach(item -> keys.add(item.get(KEY)));
        for (Map.Entry<Field<?>, FieldAp> entry : field2FieldAp.entrySet()) {
            Field<?> field = entry.getKey();
            // add fails for a key already present, either in the document or earlier in this map,
            // so each key is added once and its layout item is skipped with it.
            if (!keys.add(field.getKey())) {
                continue;
            }
            entityItems.add(child(field, entityRootId));
            Map<String, Object> apItem = child(entry.getValue(), formRootId);
            // The layout item is tied to its field through FieldId, which removeRootFields and
            // deleteAndEdit use to remove the layout with the field.
            apItem.put(FIELD_ID, field.getId());
            formItems.add(apItem);
        }
    }

    private void deleteAndEdit(Map<String, Object> content, List<String> deleteKeys, List<Map<String, String>> editKeys) {
        Set<Object> removed = new HashSet<>();
        // Because of the &&, removed.add runs only for items whose Key is being deleted, so
        // removed collects exactly their Ids.
        items(content, ENTITY_META).removeIf(item -> deleteKeys.contains(item.get(KEY)) && removed.add(item.get(ID)));
        // A layout item goes when its FieldId names a removed field or its own Key is being
        // deleted.
        items(content, FORM_META).removeIf(item -> removed.contains(item.get(FIELD_ID)) || deleteKeys.contains(item.get(KEY)));
        String lang = RequestContext.get().getLang();
        // Renames run after deletion and match Key exactly in both parts, so a rename of a deleted
        // key finds nothing.
        for (Map<String, String> edit : editKeys) {
            for (String meta : new String[]{ENTITY_META, FORM_META}) {
                for (Map<String, Object> item : items(content, meta)) {
                    if (edit.get("fieldKey").equals(item.get(KEY))) {
                        Map<String, Object> name = nameOf(item.get(NAME));
                        // Only the current language's entry changes, so other languages are kept;
                        // for example, {L1: old} with lang L2 becomes {L1: old, L2: caption}.
                        name.put(lang, edit.get("fieldCaption"));
                        item.put(NAME, name);
                    }
                }
            }
        }
    }

    private static Map<String, Object> child(AbstractElement element, String parentId) {
        // The element's own item is written first, and ParentId is then set to the given parent.
        Map<String, Object> item = element.writeItem();
        item.put(PARENT_ID, parentId);
        return item;
    }

    /**
     * Returns the first item with a blank ParentId, or null when there is none; callers then pass
     * null on as the parent id.
     */
    private static String rootId(List<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            if (StringUtils.isBlank(item.get(PARENT_ID))) {
                return (String) item.get(ID);
            }
        }
        return null;
    }

    /**
     * Returns the live Items list, so removeIf and add edit the document itself. A missing part
     * gives a new list that is not attached, and an Items value that is not a list is replaced by
     * a new empty list.
     */
    private static List<Map<String, Object>> items(Map<String, Object> content, String meta) {
        Map<String, Object> map = (Map<String, Object>) content.get(meta);
        if (map == null) {
            return new ArrayList<>();
        }
        if (!(map.get(ITEMS) instanceof List)) {
            map.put(ITEMS, new ArrayList<>());
        }
        return (List<Map<String, Object>>) map.get(ITEMS);
    }

    private static Map<String, Object> meta(String number, Map<String, Object> name, String bizAppId, Map<String, Object> root) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put(ID, number);
        meta.put(KEY, number);
        meta.put(NAME, name);
        meta.put("BizappId", bizAppId);
        List<Map<String, Object>> items = new ArrayList<>();
        items.add(root);
        meta.put(ITEMS, items);
        return meta;
    }

    private static Map<String, Object> item(String type, String key, Map<String, Object> name) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("_Type_", type);
        item.put(ID, FormMetaUtil.genIdUrlFriendly());
        item.put(KEY, key);
        item.put(NAME, name);
        return item;
    }

    /**
     * Always builds a new map. A Map is copied entry by entry, any other non-null value goes under
     * the current language as its text, and null gives an empty map.
     */
    private static Map<String, Object> nameOf(Object name) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (name instanceof Map) {
            map.putAll((Map<String, Object>) name);
        } else if (name != null) {
            map.put(RequestContext.get().getLang(), name.toString());
        }
        return map;
    }

    /**
     * The top-level id wins; otherwise formmeta's Id is used, so {formmeta: {Id: f1}} gives f1.
     * With neither, the result is null.
     */
    private static String formId(Map<String, Object> content) {
        Object id = content.get("id");
        if (id == null && content.get(FORM_META) instanceof Map) {
            id = ((Map<String, Object>) content.get(FORM_META)).get(ID);
        }
        return id == null ? null : id.toString();
    }

    /**
     * The result may be null, so every caller checks it before use.
     */
    private static Map<String, Object> load(String formId) {
        return MetadataDao.loadDesignerMetadata(formId, RequestContext.get().getLang());
    }
}
