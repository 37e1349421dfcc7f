/*
 * Copies field values from a related record into the current form. execute builds a select list
 * and a source-to-targets map from the configs "result" list, loads the records for the given keys
 * through load, and passes the first one to fillValueByMulField. Blank or empty keys, or an empty
 * load, pass null instead, which clears the targets. fillValueByMulField handles each target by
 * kind: a reference-bill table has its reference field set and its rows cleared, an entry field is
 * set on every row, and other NoCode fields are set directly. The field being edited is left as it
 * is.
 */
package kd.bos.nocode.rule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.nocode.ext.property.NoCodeProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;

/**
 * 默认值填充关联单据--复制字段
 */
public class RelationFormSingleExecutor extends RelationFormExecutor {

    /**
     * Path segment that marks an attachment path, such as "att.fbasedataid.name".
     */
    private static final String FBASEDATAID = "fbasedataid";

    private FormRuleExecuteContext executeContext;

    private IDataModel model;

    public RelationFormSingleExecutor(FormRuleExecuteContext executeContext) {
        this.executeContext = executeContext;
        this.model = executeContext.getModel();
    }

    public void execute(Map<String, Object> configs, String refId, Object pk, String relationFormKey) {
        List<Map<String, Object>> result = (List<Map<String, Object>>)configs.get("result");
        // select id, orgcountry.number, assetclass.number from ...
        String selectField = "id,";
        Set<String> newSelectSet = new HashSet<>(result.size());
        Map<String, Set<String>> fieldMapping = new HashMap<>(result.size());
        StringBuilder selectFieldBuilder = new StringBuilder(selectField);
        for (Map<String, Object> map : result) {
            String sourceField = (String)map.get("sourceField");
            //多级字段可能存在重复字段的情况
            String targetField = (String)map.get("targetField");
            // A dotted target such as "entry.field" keeps only "field".
            if (StringUtils.isNotBlank(targetField) && targetField.indexOf(".") != -1) {
                targetField = targetField.split("\\.")[1];
            }
            // For relationFormKey "rel", the source "rel.name" becomes "name".
            if (sourceField.contains(relationFormKey + ".")) {
                sourceField = sourceField.substring(relationFormKey.length() + 1);
            }
            // Each distinct source is selected once. "currentRecord" is never selected, because it
            // stands for the record itself and is read as id later.
            if (!newSelectSet.contains(sourceField) && !"currentRecord".equals(sourceField)) {
                //对于fbasedataid需要特殊处理
                if (sourceField.indexOf(FBASEDATAID) != -1) {
                    // For attachment paths only the attachment collection is selected:
                    // "att.fbasedataid.name" adds "att", "rel.att.fbasedataid.name" adds
                    // "rel.att", and paths of any other length add nothing.
                    String[] fields = sourceField.split("\\.");
                    //三段：附件字段.fbasedataid.属性
                    if (fields.length == 3) {
                        selectFieldBuilder.append(fields[0]).append(",");
                        //四段：关联字段.附件字段.fbasedataid.属性
                    } else if (fields.length == 4) {
                        selectFieldBuilder.append(fields[0]).append(".").append(fields[1]).append(",");
                    }
                } else {
                    selectFieldBuilder.append(sourceField).append(",");
                }
            }
            //维护sourceField to targetField映射
            newSelectSet.add(sourceField);
            // One source can feed several targets, so each source maps to a set that grows as
            // entries repeat it.
            Set<String> targetFields = new HashSet<>();
            if (fieldMapping.containsKey(sourceField)) {
                targetFields = fieldMapping.get(sourceField);
            }
            targetFields.add(targetField);
            fieldMapping.put(sourceField, targetFields);

        }

        selectField = selectFieldBuilder.toString();
        // Drops the trailing comma; with an empty result list the select list is just "id".
        selectField = selectField.substring(0, selectField.length() - 1);
        if (StringUtils.isBlank(pk)) {
            fillValueByMulField(fieldMapping, null);
            return;
        }
        Set<Object> pks = Arrays.stream(pk.toString().split(",")).filter(StringUtils::isNotEmpty).map(this::tryParseNumberId)
            .collect(Collectors.toSet());
        if (pks.isEmpty()) {
            fillValueByMulField(fieldMapping, null);
            return;
        }

        // Only cols[0] is used, so the order from sortInfos, or "id desc" by default, decides
        // which record supplies the values.
        DynamicObject[] cols = load(configs, model, refId, pks, selectField);
        if (cols.length == 0) {
            fillValueByMulField(fieldMapping, null);
            return;
        }
        DynamicObject col = cols[0];
        fillValueByMulField(fieldMapping, col);
    }

    /**
     * 表内的字段也是按行设置值
     */
    private void fillValueByMulField(Map<String, Set<String>> fieldMapping, DynamicObject col) {
        // A null col clears each reachable target; otherwise the values come from col.
        for (Map.Entry<String, Set<String>> entry : fieldMapping.entrySet()) {
            String sourceField = entry.getKey();
            Set<String> targetFields = entry.getValue();
            // The edited field's key is read from the model's context variable for each target.
            for (String targetField : targetFields) {
                //获取当前编辑焦点的字段key
                String editableKey = model.getContextVariable("nocode_current_editable_fieldkey") == null ? null
                    : model.getContextVariable("nocode_current_editable_fieldkey").toString();
                //如果焦点字段是默认值字段，则无需复制值
                if (targetField.equals(editableKey)) {
                    // Only this target is skipped; the other mappings are still filled.
                    continue;
                }
                //目标字段存在时才赋值
                if (model.getProperty(targetField) != null) {
                    // Targets that are not properties of the model are skipped.
                    IDataEntityProperty property = model.getProperty(targetField);
                    if (property instanceof NoCodeRefBillTableProp) {
                        // 处理关联单据表格的值
                        String key = ((NoCodeRefBillTableProp)property).getRefBillKey();
                        // "currentRecord" copies the record's id. The reassignment also holds for
                        // the remaining targets of this source.
                        if ("currentRecord".equals(sourceField)) {
                            sourceField = "id";
                        }
                        // The value is read with the reference field's property, not the table's,
                        // and written into that reference field.
                        Object value = NoCodeProp.getDisplayValue(col, sourceField, model.getProperty(key));
                        IDataEntityProperty p = model.getProperty(key);
                        ((NoCodeProp)p).setDBValue(model, key, value);
                        //清除表格已有的行
                        DynamicObjectCollection collection = model.getEntryEntity(property.getName());
                        collection.clear();
                        model.updateEntryCache(collection);
                        executeContext.getView().updateView(property.getName());
                        continue;
                    } else if (property.getParent() != null && property.getParent() instanceof EntryType) {
                        // Entry fields are written on every row of their entry, by row index, not
                        // only on the current row; an empty entry gets nothing.
                        IDataEntityProperty p = model.getProperty(property.getParent().getName());
                        DynamicObjectCollection collection = model.getEntryEntity(p.getName());
                        for (int i = 0; i < collection.size(); i++) {
                            NoCodeProp prop = (NoCodeProp)property;
                            if (col == null) {
                                prop.setDBValue(model, targetField, null, i);
                            } else {
                                if ("currentRecord".equals(sourceField)) {
                                    sourceField = "id";
                                }
                                Object value = null;
                                // The first attachment after sortAttachment supplies the value,
                                // read from the last path segment; four parts go through the
                                // related object first. With no related object or no attachments,
                                // the value stays null.
                                if (sourceField.indexOf(FBASEDATAID) != -1) {
                                    String[] fields = sourceField.split("\\.");
                                    DynamicObject owner = fields.length == 4 ? col.getDynamicObject(fields[0]) : col;
                                    // the attachment field is the segment before fbasedataid
                                    DynamicObjectCollection attObjs = owner == null ? null
                                            : owner.getDynamicObjectCollection(fields[fields.length - 3]);
                                    if (attObjs != null && !attObjs.isEmpty()) {
                                        List<DynamicObject> objs = NoCodeProp.sortAttachment(attObjs);
                                        DynamicObject obj = objs.get(0).getDynamicObject(FBASEDATAID);
                                        value = prop.formatDefValue(obj.get(fields[fields.length - 1]));
                                    }
                                } else {
                                    // Other paths read the display value for the target property,
                                    // then format it for storage.
                                    value = prop.formatDefValue(NoCodeProp.getDisplayValue(col, sourceField, model.getProperty(targetField)));
                                }
                                prop.setDBValue(model, targetField, value, i);
                            }
                        }
                        continue;
                    } else if (property instanceof NoCodeProp) {
                        NoCodeProp prop = (NoCodeProp)property;
                        if (col == null) {
                            prop.setDBValue(model, targetField, null);
                        } else {
                            if ("currentRecord".equals(sourceField)) {
                                sourceField = "id";
                            }
                            // 对附件的字段也要特殊对待，支持二级
                            Object value = null;
                            // "att.fbasedataid.name" reads the collection att on col, and
                            // "rel.att.fbasedataid.name" reads att on col's rel object. The value
                            // stays null when rel is missing or there are no attachments.
                            if (sourceField.indexOf(FBASEDATAID) != -1) {
                                String[] fields = sourceField.split("\\.");
                                DynamicObjectCollection attObjs = null;
                                if (fields.length == 3) {
                                    attObjs = col.getDynamicObjectCollection(fields[0]);
                                } else if (fields.length == 4 && col.getDynamicObject(fields[0]) != null) {
                                    attObjs = col.getDynamicObject(fields[0]).getDynamicObjectCollection(fields[1]);
                                }
                                if (attObjs != null && !attObjs.isEmpty()) {
                                    List<DynamicObject> objs = NoCodeProp.sortAttachment(attObjs);
                                    DynamicObject obj = objs.get(0).getDynamicObject(FBASEDATAID);
                                    // The last path segment names the attribute read from the
                                    // first sorted attachment's fbasedataid object.
                                    if (fields.length == 3) {
                                        value = prop.formatDefValue(obj.get(fields[2]));
                                    } else if (fields.length == 4) {
                                        value = prop.formatDefValue(obj.get(fields[3]));
                                    }
                                }
                            } else {
                                // Plain paths read the display value for the target property, then
                                // format it into the stored form before it is written.
                                value = prop.formatDefValue(NoCodeProp.getDisplayValue(col, sourceField, model.getProperty(targetField)));
                            }
                            prop.setDBValue(model, targetField, value);
                        }
                    }
                }
            }
        }

    }
}
