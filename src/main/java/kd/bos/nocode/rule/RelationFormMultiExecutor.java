/*
 * Fills multi-select reference fields from a relation-form rule. execute splits the
 * comma-separated value into keys and loads only the ids of matching records from the target form
 * through load. fillValueByMulRef then visits each configured result field that is a
 * NoCodeMulRefBillProp for the target, or the multi-reference field behind a
 * NoCodeRefBillTableProp for the target. It writes the loaded ids there as a comma-joined string
 * and, for a table, clears the table's rows. A blank value, no keys or a null load result writes
 * null instead.
 */
package kd.bos.nocode.rule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * 默认值填充关联单据--关联多选基础资料
 */
public class RelationFormMultiExecutor extends RelationFormExecutor {

    private FormRuleExecuteContext executeContext;

    private IDataModel model;

    public RelationFormMultiExecutor(FormRuleExecuteContext executeContext) {
        this.executeContext = executeContext;
        this.model = executeContext.getModel();
    }

    public void execute(Map<String, Object> configs, String target, Object value) {
        // A null target leaves the model untouched.
        if (target == null) {
            return;
        }
        // The configs must hold a "result" list; each entry names a targetField.
        List<Map<String, Object>> result = (List<Map<String, Object>>)configs.get("result");
        IFormView view = executeContext.getView();
        if (StringUtils.isBlank(value)) {
            fillValueByMulRef(result, target, null, view);
            return;
        }
        // Empty parts are dropped and duplicates collapse; for example "12,,abc,12" gives {12L,
        // "abc"}.
        Set<Object> pks = Arrays.stream(value.toString().split(",")).filter(StringUtils::isNotEmpty).map(this::tryParseNumberId)
            .collect(Collectors.toSet());
        if (pks.isEmpty()) {
            fillValueByMulRef(result, target, null, view);
            return;
        }

        // Only ids are selected, and load caps the rows at "top", which defaults to 1. With
        // default configs, at most one of the given keys survives.
        DynamicObject[] cols = load(configs, model, target, pks, "id");
        fillValueByMulRef(result, target, cols, view);
    }

    private void fillValueByMulRef(List<Map<String, Object>> result, String target, DynamicObject[] cols, IFormView view) {

        for (Map<String, Object> map : result) {
            String targetField = (String)map.get("targetField");
            // A dotted target such as "entry.field" keeps only its second segment, "field".
            if (StringUtils.isNotBlank(targetField) && targetField.contains(".")) {
                targetField = targetField.split("\\.")[1];
            }
            //是否为当前实体属性，多选关联单据或表格内的多选关联单据
            IDataEntityProperty p = model.getProperty(targetField);
            // A field inside an empty entry is skipped, as is any field whose bill entity differs
            // from the target.
            if (p instanceof NoCodeMulRefBillProp) {
                // 表格内的字段
                if (p.getParent() instanceof EntryType) {
                    // 防止表格空的情况，空直接跳过
                    if (model.getEntryRowCount(p.getParent().getName()) <= 0) {
                        continue;
                    }
                }
                if (!target.equals(((NoCodeMulRefBillProp)p).getBillEntityId())) {
                    continue;
                }
                setMulRefBillValue(cols, p, targetField);
            } else if (p instanceof NoCodeRefBillTableProp) {
                // The table's value lives in its reference field, which must implement
                // INoCodeRefBillProp or the cast fails.
                String key = ((NoCodeRefBillTableProp)p).getRefBillKey();
                INoCodeRefBillProp property = (INoCodeRefBillProp)model.getProperty(key);
                if (property instanceof NoCodeMulRefBillProp && target.equals(property.getBillEntityId())) {
                    setMulRefBillValue(cols, property, key);
                    //清除表格已有的行
                    DynamicObjectCollection collection = model.getEntryEntity(p.getName());
                    // After the reference field is set, the table's existing rows are cleared and
                    // refreshed on the view.
                    collection.clear();
                    model.updateEntryCache(collection);
                    view.updateView(p.getName());
                }
            }
        }

    }

    /**
     * A null cols clears the field. Otherwise the ids are joined in load order, so records 5 and 9
     * give "5,9".
     */
    private void setMulRefBillValue(DynamicObject[] cols, IDataEntityProperty property, String key) {
        if (cols == null) {
            ((NoCodeMulRefBillProp)property).setDBValue(model, key, null);
        } else {
            List<String> collect = Arrays.stream(cols).map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());
            ((NoCodeMulRefBillProp)property).setDBValue(model, key, String.join(",", collect));
        }

    }

}
