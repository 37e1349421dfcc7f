/*
 * Keeps the sub-table widgets (NoCodeRefBillTable entities) of a no-code form in step with the
 * standalone forms they point to, using the relation entity BOS_NC_REFTABLE, whose rows pair a
 * parent formid with a refformid. On save, saveRefTableMetas compares the old and new table sets,
 * deletes forms no longer referenced, rewrites the relation rows, creates or promotes the
 * referenced forms and pushes the table's field definitions into them. In the other direction,
 * asyncUpdateTableMeta finds the parent forms of a changed referenced form and hands them to the
 * registered NoCodeRefBillTableService. updateTableMetas copies the referenced form's item
 * properties back into each parent's table items and drops items whose source is gone. The only
 * shared state is the constant list of properties that this copy never touches.
 */
package kd.bos.nocode.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.metadata.entity.NoCodeBillEntity;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeAttachmentUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateRangeField;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.mservice.NoCodeRefBillTableService;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.utils.BlackFormUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 表格中间表
 *
 *
 */
public class TableMetaUtils {
    /**
     * Relation entity: one row per parent form (formid) and each form one of its tables references
     * (refformid).
     */
    public static final String BOS_NC_REFTABLE = "bos_nc_reftable";

    /**
     * Property keys that copyProps neither overwrites from the source item nor removes from the
     * table item, so a table copy keeps its own identity, parent link, defaults and date-range key
     * bindings.
     */
    private static final List<String> BLACK_PROPS = Arrays.asList("Id", "Key", "ParentId", "FieldRequired", "Status", "Visibility",
            "NoCodeDefValue", "UploadDefValue", "PictureDefValue", "DateRangeDefValue", "StartDateFieldKey", "EndDateFieldKey",
            "FieldId");

    private static final Log log = LogFactory.getLog(TableMetaUtils.class);

    /**
     * 保存关联表单元数据到库 同时保存子表中字段设置的元数据
     *
     * @param content
     * @param formMetadata
     * @param oldEntityMetadata
     */
    public static void saveRefTableMetas(Map<String, Object> content, FormMetadata formMetadata,
                                         EntityMetadata oldEntityMetadata) {
        // 备份的显示实体元数据
        FormMetadataConverter converter = new FormMetadataConverter();
        // Converted before getRefFields strips refFieldEdit; saveMetas rewrites ids and keys on
        // items of this converted copy rather than on formMetadata.
        FormMetadata formMetadata_bak = (FormMetadata) converter.convertTo(content);
        // 保存子表中修改后的字段
        Map<String, Object> refFields = getRefFields(content);
        EntityMetadata entityMetadata = formMetadata.getEntityMetadata();
        // Both maps are keyed by referenced form id, so two tables pointing at one form collapse
        // to the last one found.
        Map<String, NoCodeRefBillTable> oldRelationMap = analysisRefTable(oldEntityMetadata);
        Map<String, NoCodeRefBillTable> relationMap = analysisRefTable(entityMetadata);
        // 删除中间表与子表单关系
        if (!oldRelationMap.isEmpty()) {
            // 在已有子表的基础上, 删除旧参照表中新参照表中没有的groupTable
            deleteOldTableForm(oldRelationMap, relationMap);
        }
        // 建立中间表与子表单关系
        linkFormTable(formMetadata.getId(), relationMap);

        // With no tables left, only the relation rows were cleared above and no form metadata is
        // pushed.
        if (!relationMap.isEmpty()) {
            // 保存子表单元数据
            saveMetas(formMetadata, relationMap, refFields, formMetadata_bak);
        }
        // 对于删除的字段保存字段状态
        for (Map.Entry<String, Object> formInfo : refFields.entrySet()) {
            // saveMetas removes the entries it consumed for linked tables, so only field states
            // for forms it did not handle reach updateOrDel here.
            String formId = formInfo.getKey();
            Map<String, Object> fieldInfos = (Map<String, Object>) formInfo.getValue();
            if (!fieldInfos.isEmpty()) {
                new NoCodeDesignerData().updateOrDel(formId, fieldInfos);
            }
        }
    }


    /**
     * Treats formId as a possibly referenced form: loads the relation rows whose refformid
     * matches, returns when there are none, and otherwise passes every parent formid with it to
     * the service.
     */
    public static void asyncUpdateTableMeta(String formId) {
        // 判断formId是否为子表单
        QFilter filter = new QFilter("refformid", "=", formId);
        DynamicObject[] objs = BusinessDataServiceHelper.load(TableMetaUtils.BOS_NC_REFTABLE, "formid,refformid", new QFilter[]{filter});
        if (objs == null || objs.length == 0) {
            return;
        }
        List<String> formIds = new ArrayList<>(10);
        for (DynamicObject obj : objs) {
            formIds.add(obj.getString("formid"));
        }
        NoCodeRefBillTableService refBillTableService = (NoCodeRefBillTableService) ServiceFactory.getService("NoCodeRefBillTableService");
        refBillTableService.updateTableMetas(formIds, formId);
    }


    /**
     * Loads the referenced form's designer metadata in the request language and indexes its form
     * and entity items by Key; Collectors.toMap throws IllegalStateException if two items share a
     * Key.
     */
    public static void updateTableMetas(List<String> formIds, String refFormId) {
        FormMetadataConverter converter = new FormMetadataConverter();
        String localeId = RequestContext.get().getLang().toString();
        Map<String, Object> refContent = MetadataDao.loadDesignerMetadata(refFormId, localeId);
        List<Map<String, Object>> ref_formmeta_items = getMetas(refContent, "formmeta");
        List<Map<String, Object>> ref_entitymeta_items = getMetas(refContent, "entitymeta");
        Map<String, Map<String, Object>> key2FormMeta = ref_formmeta_items.stream().collect(Collectors.toMap(map -> (String) map.get("Key"), Function.identity()));
        Map<String, Map<String, Object>> key2EntityMeta = ref_entitymeta_items.stream().collect(Collectors.toMap(map -> (String) map.get("Key"), Function.identity()));

        // Each parent form is loaded, edited in place as raw maps and saved; a parent without
        // metadata is skipped.
        for (String formId : formIds) {
            Map<String, Object> content = MetadataDao.loadDesignerMetadata(formId, localeId);
            if (content == null) {
                continue;
            }
            FormMetadata formMeta = (FormMetadata) converter.convertTo(content);
            EntityMetadata entityMetadata = formMeta.getEntityMetadata();
            List<EntityItem<?>> items = entityMetadata.getItems();
            List<String> tableIds = new ArrayList<>(10);
            for (EntityItem<?> entityItem : items) {
                // Only tables that point at refFormId and have neither source form nor show type
                // "1" are refreshed; the others keep their own item definitions.
                if (entityItem instanceof NoCodeRefBillTable) {
                    // 内联跟外链未发生关系变化
                    NoCodeRefBillTable table = (NoCodeRefBillTable) entityItem;
                    if ("1".equals(table.getSourceForm()) || "1".equals(table.getShowType())) {
                        continue;
                    }
                    if (refFormId.equals(table.getBillEntityIdEx())) {
                        tableIds.add(entityItem.getId());
                    }
                }
            }
            List<Map<String, Object>> formmeta_items = getMetas(content, "formmeta");
            List<Map<String, Object>> entitymeta_items = getMetas(content, "entitymeta");
            List<Map<String, Object>> deleted_entity_items = new ArrayList<>(10);
            List<Map<String, Object>> deleted_form_items = new ArrayList<>(10);
            // Items whose source no longer exists are collected first and removed after the loop,
            // because removing from a list while iterating it with for-each throws
            // ConcurrentModificationException.
            copyMetas(formmeta_items, tableIds, key2FormMeta, deleted_form_items);
            copyMetas(entitymeta_items, tableIds, key2EntityMeta, deleted_entity_items);
            formmeta_items.removeAll(deleted_form_items);
            entitymeta_items.removeAll(deleted_entity_items);
            NoCodeDesignerData noCodeDesignerData = new NoCodeDesignerData();
            // content was changed in place through the lists getMetas returned, so the same map is
            // passed as both arguments.
            noCodeDesignerData.save(content, content, false);
        }
    }

    /**
     * Returns the live Items list inside content, so edits to it change content; the cast expects
     * the list to be an ArrayList.
     */
    private static List<Map<String, Object>> getMetas(Map<String, Object> content, String type) {
        return (ArrayList<Map<String,Object>>)((Map<String, Object>) content.get(type)).get("Items");
    }

    /**
     * For each item whose ParentId is one of tableIds, drops the suffix after the last underscore
     * to find the source key, e.g. "text1_a2" -> "text1". Each such Key must contain an
     * underscore, otherwise substring(0, -1) throws. A missing source puts the item into
     * deletedItems, and a found one receives the source's properties.
     */
    private static void copyMetas(List<Map<String, Object>> metas, List<String> tableIds, Map<String, Map<String, Object>> key2Meta,
                                  List<Map<String, Object>> deletedItems) {
        for (Map<String, Object> item : metas) {
            // An item without ParentId is treated as having an empty one, so contains is never
            // asked about null.
            String parentId = item.get("ParentId") == null ? "" : (String) item.get("ParentId");
            if (!tableIds.contains(parentId)) {
                continue;
            }
            String table_item_Key = (String) item.get("Key");
            String form_item_Key = table_item_Key.substring(0, table_item_Key.lastIndexOf("_"));
            Map<String, Object> ref_Item = key2Meta.get(form_item_Key);
            if (ref_Item == null) {
                deletedItems.add(item);
                continue;
            }
            copyProps(item, ref_Item);
        }
    }

    /**
     * Makes tableItem mirror sourceFormItem except for BLACK_PROPS. Example: source {Key:a,
     * Name:x}, table {Key:a_1, Name:y, Width:3} gives {Key:a_1, Name:x}, with Name overwritten,
     * Width removed and Key kept.
     */
    private static void copyProps(Map<String, Object> tableItem, Map<String, Object> sourceFormItem) {
        for (Map.Entry<String, Object> entry : sourceFormItem.entrySet()) {
            String key = entry.getKey();
            if (BLACK_PROPS.contains(key)) {
                continue;
            }
            tableItem.put(entry.getKey(), entry.getValue());
        }
        // removeIf on the keySet view removes the entries from tableItem itself.
        tableItem.keySet().removeIf(key -> {
            return !BLACK_PROPS.contains(key) && !sourceFormItem.containsKey(key);
        });
    }


    /**
     * 建立中间表与子表单关系
     *
     * @param formId
     * @param relationMap
     */
    private static void linkFormTable(String formId, Map<String, NoCodeRefBillTable> relationMap) {
        // 先删除所有关系
        try (TXHandle tx = TX.requiresNew("linkFormTable")) {
            // All rows of this parent are deleted first, inside a new transaction, so the saved
            // rows reflect only the current tables.
            DeleteServiceHelper.delete(TableMetaUtils.BOS_NC_REFTABLE, new QFilter[]{new QFilter("formid", "=", formId)});
            List<DynamicObject> relations = new ArrayList<>(10);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(TableMetaUtils.BOS_NC_REFTABLE);
            for (Map.Entry<String, NoCodeRefBillTable> entry : relationMap.entrySet()) {
                NoCodeRefBillTable refBillTable = entry.getValue();
                // Inline tables are skipped unless they are being turned into linked forms.
                if ("1".equals(refBillTable.getSourceForm()) && !refBillTable.isInner2Outer()) {
                    continue;
                }
                // Forms that BlackFormUtil.isCosmicForm flags, and tables pointing back at their
                // own parent, get no relation row.
                if (BlackFormUtil.isCosmicForm(refBillTable.getBillEntityIdEx()) || formId.equals(refBillTable.getBillEntityIdEx())) {
                    continue;
                }
                DynamicObject dy = new DynamicObject(entityType);
                dy.set("formid", formId);
                // The map key is the referenced form id, the same value as getBillEntityIdEx.
                dy.set("refformid", entry.getKey());
                relations.add(dy);
            }
            // Saves the collected rows; when every table was skipped the array is empty.
            SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 获取关联表中子单据字段编辑状态
     *
     * @param content
     * @return
     */
    private static Map<String, Object> getRefFields(Map<String, Object> content) {
        // Expects formmeta.Items to hold at least one item; get(0) throws on an empty list.
        Map<String, Object> formmeta = (Map<String, Object>) content.get("formmeta");
        List<Map<String, Object>> items = (List<Map<String, Object>>) formmeta.get("Items");
        Map<String, Object> refFields = new HashMap<>(16);
        // The key is removed even when its value is not a Map, in which case an empty map is
        // returned; a Map value is returned as the same object that content held.
        if (items.get(0).containsKey("refFieldEdit")) {
            if (items.get(0).get("refFieldEdit") instanceof Map) {
                refFields = (Map<String, Object>) items.get(0).get("refFieldEdit");
            }
            items.get(0).remove("refFieldEdit");
        }
        return refFields;
    }

    /**
     * 解析实体元数据到子表
     *
     * @param entityMetadata
     * @return
     */
    private static Map<String, NoCodeRefBillTable> analysisRefTable(EntityMetadata entityMetadata) {
        // Walks only the top-level entities and keys each table by its referenced form id; a later
        // table with the same id replaces the earlier one.
        Map<String, NoCodeRefBillTable> relationMap = new HashMap<>();
        List<Entity<?, ?>> entities = entityMetadata.getEntitys();
        for (Entity<?, ?> entity : entities) {
            if (entity instanceof NoCodeRefBillTable) {
                NoCodeRefBillTable refBillTable = (NoCodeRefBillTable) entity;
                relationMap.put(refBillTable.getBillEntityIdEx(), refBillTable);
            }
        }
        return relationMap;
    }

    /**
     * 删除新元数据中已不存在的旧关联表单
     *
     * @param oldRelationMap
     * @param relationMap
     */
    private static void deleteOldTableForm(Map<String, NoCodeRefBillTable> oldRelationMap, Map<String, NoCodeRefBillTable> relationMap) {
        // Runs in its own transaction. Referenced forms that are missing from the new map and
        // whose source form is not "2" are deleted with their app id; linked forms (type "2") are
        // never deleted here.
        try (TXHandle h = TX.requiresNew()) {
            for (Map.Entry<String, NoCodeRefBillTable> entry : oldRelationMap.entrySet()) {
                // 外链表单及仍被引用的表单不删除
                NoCodeRefBillTable refBillTable = entry.getValue();
                if ("2".equals(refBillTable.getSourceForm()) || relationMap.containsKey(entry.getKey())) {
                    continue;
                }
                FormMetadataUtils.deleteForm(entry.getKey(), refBillTable.getAppId());
            }
        }
    }

    /**
     * 保存单元数据
     *
     * @param metadata
     * @param relationMap
     * @param refFields
     */
    private static void saveMetas(FormMetadata metadata, Map<String, NoCodeRefBillTable> relationMap, Map<String, Object> refFields, FormMetadata bakMetadata) {
        // 子表类型 内链 旧类型 外链 新类型
        Map<String, String> originType = saveInnerForm(relationMap, metadata);
        // Guards against pushing fields into the same referenced form twice in one save.
        List<String> processList = new ArrayList<>(10);
        EntityMetadata entityMetadata = metadata.getEntityMetadata();
        for (Map.Entry<String, NoCodeRefBillTable> entry : relationMap.entrySet()) {
            NoCodeRefBillTable refBillTable = entry.getValue();
            // && binds tighter than ||, so the skip is either a self-reference or a linked form
            // that BlackFormUtil.isBlackBill flags.
            if (metadata.getId().equals(refBillTable.getBillEntityIdEx()) || "2".equals(refBillTable.getSourceForm()) && BlackFormUtil.isBlackBill(refBillTable.getBillEntityIdEx(), refBillTable.getAppId())) {
                continue;
            }
            if (processList.contains(refBillTable.getBillEntityIdEx())) {
                continue;
            }
            processList.add(refBillTable.getBillEntityIdEx());
            // 通过id获取表格原始名称
            NoCodeRefBillTable table_bak = (NoCodeRefBillTable) bakMetadata.getEntityMetadata().getItemById(refBillTable.getId());
            List<EntityItem<?>> entityList = table_bak.getItems();
            Map<Field<?>, FieldAp> field2FieldAp = new LinkedHashMap<>();
            for (EntityItem<?> item : entityList) {
                // Only plain fields are copied; nested NoCodeBillEntity items are left out.
                if (item instanceof Field && !(item instanceof NoCodeBillEntity)) {
                    Field<?> field = (Field<?>) item;
                    // If the copy's field has no physical column name, it is taken from the item
                    // with the same id in the saved metadata; for date ranges that means the start
                    // and end column names.
                    if (StringUtils.isBlank(field.getFieldName())) {
                        if (field instanceof NoCodeDateRangeField) {
                            // 为空保存真实字段
                            NoCodeDateRangeField newSave_field = (NoCodeDateRangeField) entityMetadata.getItemById(field.getId());
                            ((NoCodeDateRangeField) item).setStartDateFieldName(newSave_field.getStartDateFieldName());
                            ((NoCodeDateRangeField) item).setEndDateFieldName(newSave_field.getEndDateFieldName());
                        } else {
                            Field<?> newSave_field = (Field<?>) entityMetadata.getItemById(field.getId());
                            field.setFieldName(newSave_field.getFieldName());
                        }
                    }
                    // The attachment table name is always taken from the saved metadata item.
                    if (item instanceof NoCodeAttachmentUploadField) {
                        NoCodeAttachmentUploadField newSave_field = (NoCodeAttachmentUploadField) entityMetadata.getItemById(field.getId());
                        ((NoCodeAttachmentUploadField) item).setTableName(newSave_field.getTableName());
                    }
                    String key = field.getKey();
                    String id = field.getId();
                    // A field without a matching FieldAp in the copy is not pushed to the
                    // referenced form.
                    FieldAp ap = (FieldAp) bakMetadata.getItem(field.getId());
                    if (ap == null) {
                        continue;
                    }
                    // The table-scoped suffix is dropped to get the referenced form's own id and
                    // key, e.g. id "f1_t9" -> "f1"; values without an underscore are used
                    // unchanged.
                    String refTableId = id;
                    if (id.contains("_")) {
                        refTableId = id.substring(0, id.lastIndexOf("_"));
                    }
                    String refTableKey = key;
                    if (key.contains("_")) {
                        refTableKey = key.substring(0, key.lastIndexOf("_"));

                    }
                    // The date-range sub-keys are rebuilt from the stripped key, e.g. "date1" ->
                    // "date1_startdate" and "date1_enddate", and the AP's custom copies of them
                    // are dropped.
                    if (field instanceof NoCodeDateRangeField) {
                        ((NoCodeDateRangeField) field).setStartDateFieldKey(refTableKey + "_startdate");
                        ((NoCodeDateRangeField) field).setEndDateFieldKey(refTableKey + "_enddate");
                        ap.getCustomProperties().remove("StartDateFieldKey");
                        ap.getCustomProperties().remove("EndDateFieldKey");
                    }
                    // The field and its AP are both renamed and relinked, so the referenced form
                    // receives matching ids and keys; the LinkedHashMap keeps table order.
                    field.setKey(refTableKey);
                    field.setId(refTableId);
                    ap.setKey(refTableKey);
                    ap.setFieldId(refTableId);
                    ap.setId(refTableId);
                    ap.setField(field);
                    field2FieldAp.put(field, ap);
                }
            }
            // For linked forms the pending field states split into deleteKeys (status "delete")
            // and editKeys (any other status, carrying the title). The consumed entry is removed
            // so the loop in saveRefTableMetas does not apply it again.
            if ("2".equals(refBillTable.getSourceForm())) {
                List<String> deleteKeys = new ArrayList<>();
                List<Map<String, String>> editKeys = new ArrayList<>(10);
                if (refFields.containsKey(refBillTable.getBillEntityIdEx())) {
                    Map<String, Map<String, Object>> fieldsStatus = (Map<String, Map<String, Object>>) refFields.get(refBillTable.getBillEntityIdEx());
                    for (Map.Entry<String, Map<String, Object>> item : fieldsStatus.entrySet()) {
                        String operateType = (String) item.getValue().get("status");
                        if ("delete".equals(operateType)) {
                            deleteKeys.add(item.getKey());
                        } else {
                            // edit
                            Map<String, String> map = new HashMap<>(16);
                            map.put("fieldKey", item.getKey());
                            map.put("fieldCaption", (String) item.getValue().get("title"));
                            editKeys.add(map);
                        }
                    }
                    refFields.remove(refBillTable.getBillEntityIdEx());
                }
                final String LINEAR_FRAME = "2";
                // originType holds the type from before saveInnerForm ran, so inner2Outer is true
                // when this save is what turned the table linked.
                String sourceForm = originType.get(entry.getKey());
                boolean inner2Outer = !LINEAR_FRAME.equals(sourceForm);
                new NoCodeDesignerData().updateFieldItem(refBillTable.getBillEntityIdEx(), field2FieldAp, deleteKeys, editKeys, inner2Outer);
            } else {
                // For any other source type, the referenced form's root fields are replaced with
                // the table's fields.
                new NoCodeDesignerData().deleteAndAddFields2Root(refBillTable.getBillEntityIdEx(), field2FieldAp);
            }
        }
    }

    /**
     * 创建新的被关联表单
     *
     * @param relationMap
     * @param metadata
     * @return
     */
    private static Map<String, String> saveInnerForm(Map<String, NoCodeRefBillTable> relationMap, FormMetadata metadata) {
        // Records each table's source type before it changes, and saveMetas reads that value back;
        // linked tables (type "2") are only recorded.
        Map<String, String> originType = new HashMap<>(16);
        for (Map.Entry<String, NoCodeRefBillTable> entry : relationMap.entrySet()) {
            NoCodeRefBillTable refBillTable = entry.getValue();
            originType.put(entry.getKey(), refBillTable.getSourceForm());
            if ("2".equals(refBillTable.getSourceForm())) {
                continue;
            }
            Map<String, Object> content = MetadataDao.loadDesignerMetadata(refBillTable.getBillEntityIdEx(), RequestContext.get().getLang().toString());
            // The table name is passed through StringUtil.cleanXSSParam before use as a form or
            // menu name.
            String name = refBillTable.getName().toString();
            name = StringUtil.cleanXSSParam(name);
            // No designer metadata means the referenced form does not exist yet, so it is created
            // with the table's key as id.
            if (content == null || content.isEmpty()) {
                RestApiSaveItemData saveItemData = new RestApiSaveItemData();
                Map<String, Object> parameters = new HashMap<>(10);
                // A name over 50 characters is cut to 47 characters plus "...", giving exactly 50.
                parameters.put("name", name.length() > 50 ? name.substring(0, 47) + "..." : name);
                parameters.put("id", entry.getKey());
                parameters.put("bizappid", refBillTable.getAppId());
                // A table being converted also gets an app menu entry with a random icon color,
                // and it is marked linked from now on.
                if (refBillTable.isInner2Outer()) {
                    final int svgIndex = 10;
                    Map<String, Object> menuInfo = new HashMap<>();
                    String color = randomColor();
                    menuInfo.put("image", "nocode/v2/nocode_sys/common/svgs/create_svg_line?color=%23" + color + "&svg=svg" + svgIndex);
                    menuInfo.put("parentId", "");
                    parameters.put("menuInfo", menuInfo);
                    refBillTable.setSourceForm("2");
                }
                FormMetaUtils.createModel(parameters, saveItemData);
            } else if (refBillTable.isInner2Outer()) {
                // 原类型为内链
                Map<String, Object> oldContent = MetadataDao.loadDesignerMetadata(metadata.getId(), RequestContext.get().getLang().toString());
                FormMetadataConverter converter = new FormMetadataConverter();
                FormMetadata formMetadata = (FormMetadata) converter.convertTo(oldContent);
                EntityItem<?> item = formMetadata.getEntityMetadata().getItemById(refBillTable.getId());
                if (item instanceof NoCodeRefBillTable) {
                    NoCodeRefBillTable oldTable = (NoCodeRefBillTable) item;
                    if ("2".equals(oldTable.getSourceForm())) {
                        // 上次保存也是外链类型
                        refBillTable.setSourceForm("2");
                        originType.put(entry.getKey(), refBillTable.getSourceForm());
                        continue;
                    }
                }
                AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(refBillTable.getAppId(), false);
                Map<String, Object> menuInfo = new HashMap<>();
                final int svgIndex = 10;
                String color = randomColor();
                menuInfo.put("image", "nocode/v2/nocode_sys/common/svgs/create_svg_line?color=%23" + color + "&svg=svg" + svgIndex);
                menuInfo.put("parentId", "");
                // A menu is added only when no app menu already targets the form.
                long count = appMetadata.getAppMenus().stream().filter(m -> m.getFormId().equals(entry.getKey())).count();
                if (count <= 0L) {
                    MenuMetaUtils.saveMenuInfo(name, entry.getKey(), appMetadata, menuInfo);
                }
                // originType is left at the old type here, so saveMetas reports the conversion.
                refBillTable.setSourceForm("2");
            }
        }
        return originType;
    }

    /**
     * Each channel is a random three-digit number reduced modulo 256; %02X gives six uppercase hex
     * digits, e.g. 255, 0, 16 -> "FF0010".
     */
    private static String randomColor() {
        int red = Integer.parseInt(kd.bos.util.StringUtils.randomNumber(3)) % 256;
        int green = Integer.parseInt(kd.bos.util.StringUtils.randomNumber(3)) % 256;
        int blue = Integer.parseInt(kd.bos.util.StringUtils.randomNumber(3)) % 256;

        // 格式化为不带井号的十六进制颜色, 井号由调用方以 %23 编码拼接
        return String.format("%02X%02X%02X", red, green, blue);
    }
}
