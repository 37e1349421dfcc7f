/*
 * Runs the required-field check of a no-code form operation directly against a form view and its
 * current data. The constructor reads the form's runtime metadata, walks its item tree and writes
 * the keys of hidden fields to the page cache as a JSON list under "nocodehiddenfields".
 * doValidate reads the operation's metadata and builds the NoCodeFieldValidator named in its
 * enabled validations. It wraps the view's data entity in a ValidateContext, calls
 * validateFieldRequired and merges the outcome into one OperationResult. The returned Tuple holds
 * true when the check passed or when no such validator is configured.
 */
package kd.bos.nocode.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.IFormView;
import kd.bos.nocode.ext.operation.validate.NoCodeFieldValidator;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;

/**
 * 基础数据表单 单据表单的必录字段校验工具类
 */
public class FieldRequiredValidateUtil {

    /**
     * formView supplies the entity id, the model's data entity and the page cache used throughout;
     * operationKey selects the operation whose metadata drives validation.
     */
    private IFormView formView;
    private String operationKey;

    public FieldRequiredValidateUtil(IFormView formView, String operationKey) {
        this.formView = formView;
        this.operationKey = operationKey;
        // 此处缓存隐藏字段
        MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
        String formRuntimeMeta = metadataService.loadFormRuntimeMeta(formView.getEntityId(),
            RuntimeMetaType.Form.getValue(), formView.getEntityId());
        // When the runtime metadata is blank, nothing is written to the page cache.
        if (StringUtils.isNotBlank(formRuntimeMeta)) {
            Map<String, Object> formMetas =
                SerializationUtils.fromJsonString(formRuntimeMeta, Map.class);
            List<Map<String, Object>> items = (List<Map<String, Object>>)formMetas.get("Items");
            List<String> fields = new ArrayList<>();
            // The walk starts at the top-level Items with no hidden ancestor.
            addHiddenFieldsByGroup(items, false, fields);
            formView.getPageCache().put("nocodehiddenfields", SerializationUtils.toJsonString(fields));
        }
    }

    /**
     * Recursively collects hidden field keys. isHide is true once an ancestor container is hidden,
     * and then every leaf below it is added whatever its own Status; otherwise a leaf is added
     * only when its Status is "2", "3" or "4". Containers are the four listed types, any other map
     * is treated as a leaf, and toolbars are skipped entirely.
     */
    private void addHiddenFieldsByGroup(List<Map<String, Object>> list, boolean isHide, List<String> fields) {
        if (list == null) {
            return;
        }
        List<String> containers =
            Arrays.asList(new String[] {"TabPage", "AdvContainer", "Container", "NoCodeRefBillTableGrid",});
        for (Map<String, Object> map : list) {
            // 容器则要看是否存在隐藏
            if (containers.contains(map.get("_Type_").toString())) {
                String fieldKey = map.get("Key") == null ? null : map.get("Key").toString();
                if (StringUtils.isBlank(fieldKey)) {
                    continue; // 按理不会为空
                }
                List<Map<String, Object>> children = (List<Map<String, Object>>)map.get("Items");
                if (children == null) {
                    continue;
                }
                // Under a hidden ancestor, the container's own Status and cached state are not
                // checked, and a grid container's own key is not added; only its descendants are.
                if (isHide) {
                    addHiddenFieldsByGroup(children, true, fields);
                } else {
                    // 按理现在都不是隐藏的
                    boolean isChildrenHide = map.get("Status") == null ? false : "4".equals(map.get("Status"));
                    if (!isChildrenHide) {
                        // 明细状态
                        Map<String, String> stateMap = new HashMap<>();
                        String stateStr = formView.getPageCache().get("nocodefieldstatemap");
                        if (StringUtils.isNotBlank(stateStr)) {
                            stateMap = SerializationUtils.fromJsonString(stateStr, Map.class);
                        }
                        if (stateMap.containsKey(fieldKey) && !"1".equals(stateMap.get(fieldKey))) {
                            isChildrenHide = true;
                        }
                    }
                    List<String> hideState =
                        Arrays.stream(new String[] {"2", "3", "4"}).collect(Collectors.toList());
                    // Among containers, only a NoCodeRefBillTableGrid with Status "2", "3" or "4"
                    // has its own key added; other containers contribute only through their
                    // children.
                    if (hideState.contains(map.get("Status"))
                        && "NoCodeRefBillTableGrid".equals(map.get("_Type_").toString())) {// 这里就是模型定义的是否隐藏的字段
                        fields.add(fieldKey);
                    }
                    addHiddenFieldsByGroup(children, isChildrenHide, fields);

                }
            } else {
                // 不计算工具栏。
                if ("Toolbar".equals(map.get("_Type_"))) {
                    continue;
                }
                List<String> hideState = Arrays.stream(new String[] {"2", "3", "4"}).collect(Collectors.toList());
                if (!isHide && !hideState.contains(map.get("Status"))) {
                    continue;
                }
                String fieldKey = map.get("Key") == null ? null : map.get("Key").toString();
                if (StringUtils.isNotBlank(fieldKey)) {
                    // A date-range field is recorded with the "_startdate" suffix, e.g. key
                    // "period" is stored as "period_startdate".
                    if ("NoCodeDateRangeField".equals(map.get("FieldType"))) {
                        fields.add(fieldKey + "_startdate");
                    } else {
                        fields.add(fieldKey);
                    }
                }
            }
        }
    }

    /**
     * Returns (true, null) when no enabled NoCodeFieldValidator is configured. The validator
     * receives its context, entity set and entities before the run. A fresh
     * ValidateResultCollection is set on the context first, so the collection merged in
     * processValidateResult is the one attached during validateFieldRequired.
     */
    public Tuple<Boolean, OperationResult> doValidate(OperateOption option) {

        Map<String, Object> operateMetaMap =
            EntityMetadataCache.getDataEntityOperate(formView.getEntityId(), operationKey);
        NoCodeFieldValidator validator = createFieldValidator();
        if (validator == null) {
            return new Tuple<>(true, null);// 未找到校验器则不进行校验结果判定
        }
        ValidateContext validateContext = createValidateContext(option, operateMetaMap);
        String entityNumber = validateContext.getEntityNumber();
        validator.setEntityKey(entityNumber);
        ExtendedDataEntitySet entitySet = validateContext.getExtendedDataEntitySet();
        validator.setValidateContext(validateContext);
        validator.setExtendedDataEntitySet(entitySet);
        // Only extended entities whose key matches the context's entity number are handed to the
        // validator.
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey(validator.getEntityKey());
        validator.setDataEntities(entities);

        ValidateResultCollection validateResults = new ValidateResultCollection();
        validateContext.setValidateResults(validateResults);

        validator.validateFieldRequired(formView);

        ValidateResult res = validator.getValidateResult();
        return processValidateResult(validateResults, res);

    }

    /**
     * The Boolean is false exactly when res failed. In that case every message already in the
     * collection is gathered, and res is added under the operation name only if none of its
     * messages is among them. For example, if the collection already holds a message equal to one
     * in res, res is skipped, so the error is not listed twice. The OperationResult is always
     * built with success false and the fixed localized message, whatever the Boolean.
     */
    private Tuple<Boolean, OperationResult> processValidateResult(ValidateResultCollection validateResults,
        ValidateResult res) {
        Boolean result = true;
        if (!res.isSuccess()) {
            result = false;
            boolean isExist = false;
            List<String> errMsgs = new ArrayList<>();
            for (ValidateResult rs : validateResults.getValidateErrors()) {
                for (OperateErrorInfo operInfo : rs.getAllErrorInfo()) {
                    String errMsg = operInfo.getMessage();
                    errMsgs.add(errMsg);
                }
            }
            for (OperateErrorInfo operInfo : res.getAllErrorInfo()) {
                String errMsg = operInfo.getMessage();
                if (errMsgs.contains(errMsg)) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                validateResults.addValidateError(getOpName(), res);
            }
        }
        OperationResult operationResult = new OperationResult();
        operationResult.setValidateResult(validateResults);
        operationResult.setSuccess(false);
        operationResult.setMessage(
            ResManager.loadKDString("数据校验发现错误。", "FieldRequiredValidateUtil_0", "bos-nocode-core"));
        return new Tuple<>(result, operationResult);
    }

    /**
     * Scans the operation's validations in order, skipping disabled entries, blank class names and
     * classes whose name lacks "NoCodeFieldValidator", and instantiates each match by class name.
     * The loop does not stop at a match, so with several matches the last one is returned; null
     * means none matched.
     */
    private NoCodeFieldValidator createFieldValidator() {
        Map<String, Object> operateMetaMap =
            EntityMetadataCache.getDataEntityOperate(formView.getEntityId(), operationKey);
        String operateType = (String)operateMetaMap.get("type");
        String operateName = getOpName();
        List<Map<String, Object>> validationMeta = (List<Map<String, Object>>)operateMetaMap.get("validations");
        NoCodeFieldValidator validator = null;
        for (Map<String, Object> validatorMap : validationMeta) {
            boolean enabled = (Boolean)validatorMap.get("enabled");
            if (!enabled) {
                continue;
            }
            String validatorClass = (String)validatorMap.get("class");
            if (StringUtils.isBlank(validatorClass)) {
                continue;
            }
            // 现在先定必录校验。
            if (validatorClass.indexOf("NoCodeFieldValidator") == -1) {
                continue;
            }
            validator = (NoCodeFieldValidator)TypesContainer.createInstance(validatorClass);
            validator.setValidation(validatorMap);
            validator.setOperateKey(operationKey);
            validator.setOperationName(operateName);
            validator.setOperateType(operateType);
            Object levelId = validatorMap.get("levelId");
            String errorLevelStr = levelId != null ? levelId.toString() : "";
            // levelId is an ErrorLevel ordinal: "0" selects ErrorLevel.values()[0]. A missing
            // levelId becomes an empty string, which Integer.parseInt rejects with
            // NumberFormatException.
            ErrorLevel errorLevel = ErrorLevel.values()[Integer.parseInt(errorLevelStr)];
            validator.setErrorLevel(errorLevel);
        }
        return validator;
    }

    /**
     * The view's current data entity is the single entity validated and is parsed into the
     * extended set with its own main entity type. The form's entity type serves as both bill and
     * sub entity type, with no validate prefix.
     */
    private ValidateContext createValidateContext(OperateOption option, Map<String, Object> operateMetaMap) {
        ExtendedDataEntitySet extendDataEntitySet = new ExtendedDataEntitySet();
        DynamicObject[] dataEntities = new DynamicObject[] {formView.getModel().getDataEntity(true)};
        if (dataEntities != null && dataEntities.length > 0) {
            extendDataEntitySet.Parse(dataEntities, (MainEntityType)dataEntities[0].getDataEntityType());
        }
        List<Map<String, Object>> validationMeta = (List<Map<String, Object>>)operateMetaMap.get("validations");
        ValidateContext validateContext =
            new ValidateContext(validationMeta, formView.getEntityId(), operationKey, extendDataEntitySet);
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(formView.getEntityId());
        validateContext.setBillEntityType(billEntityType);
        validateContext.setSubEntityType(billEntityType);
        validateContext.setValidatePrefix(null);
        validateContext.setOperateMetaMap(operateMetaMap);
        validateContext.setOption(option);
        return validateContext;
    }

    /**
     * Resolves the display name from the operation's "name" map, trying the current language first
     * and then "zh_CN". It falls back to the operation key when the metadata, the name entry or
     * both languages are missing.
     */
    public String getOpName() {
        Map<String, Object> operateMetaMap =
            EntityMetadataCache.getDataEntityOperate(formView.getEntityId(), operationKey);
        String operationName = operationKey;
        if (operateMetaMap != null && operateMetaMap.containsKey("name")) {
            Map<String, Object> opName = (Map<String, Object>)operateMetaMap.get("name");
            if (opName.containsKey(ResManager.getLanguage())) {
                operationName = (String)opName.get(ResManager.getLanguage());
            } else {
                Object zh_cn = opName.get("zh_CN");
                if (zh_cn != null) {
                    operationName = (String)zh_cn;
                }
            }
            return operationName;
        }
        return operationName;
    }

}
