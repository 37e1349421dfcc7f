/*
 * Checks that the required fields of the data packages are filled and adds one error to a
 * ValidateResult for each empty field. The caller sets the entity key, operation name, error level
 * and data entities, then calls validateFieldRequired with the form view, then reads
 * getValidateResult. The page cache of the form view supplies the hidden fields, the field states
 * set by rules and the required flags set by rules. The designer metadata of the form supplies
 * display names. Header fields are reported as row 0, and the rows of each collection-valued
 * property with 1-based row numbers.
 */
package kd.bos.nocode.ext.operation.validate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.rule.ActionTypeEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * 零代码字段必录校验器。
 * 字段设计属性 FieldRequired 为 "1"（必录）或 "3"（固定必录）时必录；表单规则设置的必录/非必录（页面缓存
 * nocodefieldrequiredmap）优先于设计属性。隐藏或锁定的字段（页面缓存 nocodehiddenfields，或规则设置的
 * 非可编辑状态 nocodefieldstatemap）不校验。
 */
public class NoCodeFieldValidator {

    private String entityKey;
    private String operationName;
    /**
     * Every error gets this level. It stays Error unless setErrorLevel changes it.
     */
    private ErrorLevel errorLevel = ErrorLevel.Error;
    /**
     * Empty until setDataEntities is called, so a validation run before that adds no errors.
     */
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    /**
     * Never reset, so the errors of repeated validateFieldRequired calls pile up here.
     */
    private final ValidateResult validateResult = new ValidateResult();
    /**
     * Maps a lower-cased field key to its display name. readFieldNames fills it, and it is kept
     * across calls.
     */
    private final Map<String, String> fieldNames = new HashMap<>();

    public void validateFieldRequired(IFormView formView) {
        List<String> hiddenFields = new ArrayList<>();
        // A blank cache entry leaves the hidden list empty, so every field counts as visible
        // unless the state map says otherwise.
        String hiddenStr = formView.getPageCache().get("nocodehiddenfields");
        if (StringUtils.isNotBlank(hiddenStr)) {
            hiddenFields = SerializationUtils.fromJsonStringToList(hiddenStr, String.class);
        }
        Map<String, String> stateMap = readMap(formView, "nocodefieldstatemap");
        Map<String, String> requiredMap = readMap(formView, "nocodefieldrequiredmap");
        // Names are loaded before the loop because addError looks them up for each error.
        readFieldNames(formView);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
                Object value = bill.get(p.getName());
                // A collection value is treated as a table. Its rows are checked, but the
                // collection itself is never tested for emptiness.
                if (value instanceof DynamicObjectCollection) {
                    // A hidden or non-editable table skips every one of its rows.
                    if (isChecked(p.getName(), hiddenFields, stateMap)) {
                        DynamicObjectCollection rows = (DynamicObjectCollection) value;
                        for (int r = 0; r < rows.size(); r++) {
                            // r + 1 makes row numbers 1-based, so the first row is reported as row
                            // 1 and 0 stays reserved for header fields.
                            checkRow(rows.get(r), entity, r + 1, hiddenFields, stateMap, requiredMap);
                        }
                    }
                } else if (isRequired(p, requiredMap) && isChecked(p.getName(), hiddenFields, stateMap) && isEmpty(value)) {
                    addError(entity, 0, p);
                }
            }
        }
    }

    /**
     * Checks one table row. Collections nested inside the row are skipped, so only one level of
     * rows is validated.
     */
    private void checkRow(DynamicObject row, ExtendedDataEntity entity, int rowNo, List<String> hiddenFields,
            Map<String, String> stateMap, Map<String, String> requiredMap) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object value = row.get(p.getName());
            if (!(value instanceof DynamicObjectCollection) && isRequired(p, requiredMap)
                    && isChecked(p.getName(), hiddenFields, stateMap) && isEmpty(value)) {
                addError(entity, rowNo, p);
            }
        }
    }

    /**
     * Reads a JSON object from the page cache and turns its keys and values into strings, so a
     * number 1 becomes "1" and matches the test in isChecked. A blank or missing entry gives an
     * empty map.
     */
    private static Map<String, String> readMap(IFormView formView, String cacheKey) {
        String str = formView.getPageCache().get(cacheKey);
        Map<String, String> map = new HashMap<>();
        if (StringUtils.isNotBlank(str)) {
            SerializationUtils.fromJsonString(str, Map.class).forEach((k, v) -> map.put(String.valueOf(k), String.valueOf(v)));
        }
        return map;
    }

    /**
     * A rule value wins over the design: MustInput forces true and NonMustInput forces false. Only
     * when neither is set does the FieldRequired custom property decide. A property that is not a
     * DynamicProperty is treated as not required.
     */
    private static boolean isRequired(IDataEntityProperty p, Map<String, String> requiredMap) {
        String byRule = requiredMap.get(p.getName());
        if (ActionTypeEnum.MustInput.getValue().equals(byRule)) {
            return true;
        }
        if (ActionTypeEnum.NonMustInput.getValue().equals(byRule) || !(p instanceof DynamicProperty)) {
            return false;
        }
        Object designed = ((DynamicProperty) p).getCustomProperty("FieldRequired");
        // FieldRequired is compared through toString, so a stored 3 and a stored "3" both count as
        // required.
        return designed != null && ("1".equals(designed.toString()) || "3".equals(designed.toString()));
    }

    private static boolean isChecked(String key, List<String> hiddenFields, Map<String, String> stateMap) {
        String state = stateMap.get(key);
        // A state set by a rule overrides the hidden list. Only state "1" is checked, and any
        // other state skips the field even when it is not hidden. With no state, the field is
        // checked unless it is in the hidden list.
        return state != null ? "1".equals(state) : !hiddenFields.contains(key);
    }

    /**
     * Empty means null, blank text or an empty collection. A value of 0 or false counts as filled.
     */
    private static boolean isEmpty(Object value) {
        return value == null || (value instanceof String && StringUtils.isBlank((String) value))
                || (value instanceof Collection && ((Collection<?>) value).isEmpty());
    }

    /** 字段名称取表单设计元数据中字段的 Name（当前语言，其次中文） */
    private void readFieldNames(IFormView formView) {
        // Designer metadata is loaded for the real bill entity behind the view's entity id, in the
        // language of the request.
        String id = NcEntityTypeUtil.getRealBillEntityId(formView.getEntityId());
        Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang());
        Object entityMeta = designerMetadata == null ? null : designerMetadata.get("entitymeta");
        Object items = entityMeta instanceof Map ? ((Map<?, ?>) entityMeta).get("Items") : null;
        // Missing metadata, a missing entitymeta or an Items value that is not a list all give an
        // empty loop, so displayName falls back to property names.
        for (Object item : items instanceof List ? (List<?>) items : new ArrayList<>()) {
            Object key = ((Map<?, ?>) item).get("Key");
            Object name = ((Map<?, ?>) item).get("Name");
            // Name may be a map keyed by language. The text for the current language is used, else
            // zh_CN, so a map holding only other languages gives null and the item is skipped.
            if (name instanceof Map) {
                Object text = ((Map<?, ?>) name).get(ResManager.getLanguage());
                name = text != null ? text : ((Map<?, ?>) name).get("zh_CN");
            }
            if (key != null && name != null && StringUtils.isNotBlank(name.toString())) {
                // Keys are lower-cased here and in displayName, so a difference in case between
                // designer keys and property names still matches.
                fieldNames.put(key.toString().toLowerCase(), name.toString());
            }
        }
    }

    private String displayName(IDataEntityProperty p) {
        // Falls back to the raw property name when no designer name was found.
        return fieldNames.getOrDefault(p.getName().toLowerCase(), p.getName());
    }

    private void addError(ExtendedDataEntity entity, int rowNo, IDataEntityProperty p) {
        // rowNo 0 selects the header message. A positive rowNo is put into the row message.
        String message = rowNo > 0
                ? ResManager.loadKDString("第%1$s行：请填写“%2$s”。", "NoCodeFieldValidator_1", "bos-nocode-core", rowNo, displayName(p))
                : ResManager.loadKDString("请填写“%1$s”。", "NoCodeFieldValidator_0", "bos-nocode-core", displayName(p));
        // The error carries the bill's pk, its index in the data entity array, the row number and
        // the check name FieldRequired, so the caller can trace it back to the record and row.
        validateResult.addErrorInfo(new ValidationErrorInfo(entityKey, entity.getBillPkId(), entity.getDataEntityIndex(),
                rowNo, "FieldRequired", operationName, message, errorLevel));
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    /** 操作标识、类型、校验配置、校验上下文与数据集只供平台的校验器使用，必录校验只依据数据包 */
    public void setOperateKey(String operateKey) {
    }


    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public void setOperateType(String operateType) {
    }


    public void setErrorLevel(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }

    public void setValidation(Map<String, Object> validation) {
    }


    public void setValidateContext(ValidateContext validateContext) {
    }


    public void setExtendedDataEntitySet(ExtendedDataEntitySet extendedDataEntitySet) {
    }


    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }
}
