/*
 * Runs a no-code form rule or business rule, chosen by ruleType in execute. The business-rule path
 * reads the precondition as a JSON object whose valueType selects one of three branches: formula
 * evaluation handed to a header or table executor, a query executor, or a lookup through up to two
 * reference fields whose ids go to a single or multi relation-form executor. The form-rule path
 * evaluates a filter condition unless the precondition is "force:true", first replacing ${model.x}
 * placeholders with live values, and then applies each true action to fields, parent containers
 * and table buttons. Field states carry over between runs in three page-cache entries, and all
 * control changes reach the client as one setControlState action. In both paths an exception is
 * logged and then passed to a trace span.
 */
package kd.bos.nocode.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.rule.AbstractRule;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RuleExecuteContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.expression.NoCodeCalcExprParser;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.ext.metadata.form.container.NoCodeGroupContainerAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeEntryAp;
import kd.bos.nocode.ext.property.NoCodeDateTimeProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.internalapi.FilterValueService;
import kd.bos.nocode.metadata.IDateFormatSupport;
import kd.bos.nocode.metadata.IDecimalFormatSupport;
import kd.bos.nocode.mservice.NoCodeDefValueCalculatorService;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 无代码规则处理器（表单规则/业务规则）
 **/
public class NoCodeBR extends AbstractRule {
    /**
     * Used only in the two catch blocks, to log the exception before it is passed on to a trace
     * span.
     */
    private static final Log logger = LogFactory.getLog(NoCodeBR.class);


    /**
     * Key inside each filter value map; its string may hold a ${model.field} placeholder that
     * parseExpression overwrites in place.
     */
    public static final String FIELD_VALUE = "fieldValue";
    /**
     * 表单规则/业务规则
     **/
    private String ruleType;

    /**
     * 受影响的字段列表，逗号分隔
     */
    private String affectFldKeys;

    /**
     * 受影响字段集合
     */
    private Set<String> affectFldSet;

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getAffectFldKeys() {
        return affectFldKeys;
    }

    /**
     * getAffectFldSet builds its set once and keeps it, so a value set after that first call does
     * not change the set it returns.
     */
    public void setAffectFldKeys(String affectFldKeys) {
        this.affectFldKeys = affectFldKeys;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by identity only, so two rules with identical settings still count as
        // different objects.
        return this == obj;
    }

    /**
     * 受影响字段集合
     */
    public Set<String> getAffectFldSet() {
        // Built once on first call and cached; affectFldKeys must be non-null by then. Each comma
        // part that is not blank adds its text before the first dot:
        // "entry1.qty,amount,,entry1.price" gives {entry1, amount}.
        if (affectFldSet == null) {
            affectFldSet = new HashSet<>();
            String[] keys = affectFldKeys.split(",");
            for (String key : keys) {
                if (StringUtils.isNotBlank(key)) {
                    affectFldSet.add(key.split("\\.")[0]);
                }
            }
        }
        return affectFldSet;
    }

    @Override
    public void execute(RuleExecuteContext executeContext) {
        // "0" runs the form rule and "1" the business rule; any other value, including null, does
        // nothing because the literal is the receiver of equals.
        if ("0".equals(this.getRuleType())) {
            this.dealWithFormRule(executeContext);
        } else if ("1".equals(this.getRuleType())) {
            dealWithBizRule(executeContext);
        }
    }

    // 业务规则
    private void dealWithBizRule(RuleExecuteContext executeContext) {
        // The whole body sits inside this try, so any failure in any branch ends in the catch
        // below.
        try (EntityTraceSpan span = EntityTracer.create("NoCodeBR", "dealWithBizRule")) {
            FormRuleExecuteContext context = (FormRuleExecuteContext) executeContext;
            IDataModel model = context.getModel();
            // In this path the precondition is not a boolean condition but a JSON object holding
            // valueType and value.
            String expression = this.getPreCondition();
            span.addTag("affectFldKeys:", affectFldKeys);
            span.addTag("depFldKeys:", getDepFldKeys());
            span.addTag("preCondition:", getPreCondition());
            // Only the first data entity is used, here and when the active row is set below.
            span.addLocaleTag("dataEntity:", context.getDataEntities().get(0));
            Map<String, Object> valMap = (Map<String, Object>) SerializationUtils.fromJsonString(expression, Map.class);
            int valueType = (int) valMap.get("valueType");
            // Branches on valueType 1, 2 and 3; any other value leaves the method without doing
            // anything.
            if (valueType == 1) {
                String formulaExpression = (String) valMap.get("value");
                // A blank formula ends the rule quietly with no change to the model.
                if (StringUtils.isBlank(formulaExpression)) {
                    return;
                }
                String result = NcEntityTypeUtil.getRuntimeExpression(formulaExpression);
                span.addTag("expression", formulaExpression);
                // The formula is evaluated against the row that raised the rule: the row model
                // wraps the whole data model, and the active row and row index come from the first
                // data entity.
                RowDataModel rowModel = new RowDataModel(model.getDataEntityType().getName(), model);
                // 执行表达式
                ExpressionParameter parameter = new ExpressionParameter(result, rowModel);
                RowDataEntity dataEntity = (RowDataEntity) context.getDataEntities().get(0);
                parameter.setActiveRow(dataEntity.getDataEntity());
                parameter.setRowIndex(dataEntity.getRowIndex());
                String affectKeys = getAffectFldKeys();
                // A dot in the affected key means the target is an entry field; "entry1.qty" is
                // split into ["entry1", "qty"] for the table executor, while a plain key such as
                // "amount" goes to the header executor.
                if (affectKeys.contains(".")) {
                    String[] split = affectKeys.split("\\.");
                    TableFormulaBizRuleExecutor executor = new TableFormulaBizRuleExecutor(this, context);
                    executor.execute(parameter, split);
                } else {
                    HeadFormulaBizRuleExecutor executor = new HeadFormulaBizRuleExecutor(this, context);
                    executor.execute(parameter);
                }
            } else if (valueType == 2) {
                // valueType 2 hands all the work to QueryFormExecutor with this rule and the
                // context.
                QueryFormExecutor executor = new QueryFormExecutor(this, context);
                executor.execute();
            } else if (valueType == 3) {
                // For valueType 3 the value is a map holding a dotted relationFormId path and a
                // multi flag that defaults to "0".
                Map<String, Object> configs = (Map<String, Object>) valMap.get("value");
                String relationFormKey = (String) configs.get("relationFormId");
                String multi = (String) configs.getOrDefault("multi", "0");
                // The path names at most two reference fields: "ref1" is one hop and "ref1.ref2"
                // is two; three or more parts end the rule.
                String[] fields = relationFormKey.split("\\.");
                if (fields.length > 2) {
                    return;
                }
                RaiseEventSource source = executeContext.getRaiseEventSources().get(0);
                // A source with no data entities leaves nothing to read the reference value from.
                if (source.getDataEntities().isEmpty()) {
                    return;
                }
                DynamicObject dataEntity = ((RowDataEntity) source.getDataEntities().get(0)).getDataEntity();
                // When the rule fires on an entry row, the parent header object is used, so
                // fields[0] is read from the header.
                if (dataEntity.getDynamicObjectType() instanceof EntryType) {
                    dataEntity = (DynamicObject) dataEntity.getParent();
                }
                String relationFormId;
                Object value;
                IDataEntityProperty property = model.getProperty(fields[0]);
                // The first field must be a no-code reference property; its target bill id becomes
                // relationFormId, and the value becomes the referenced object's primary key, or
                // the raw stored value (for example a comma-separated id string) when it is not an
                // object.
                if (property instanceof INoCodeRefBillProp) {
                    relationFormId = ((INoCodeRefBillProp) property).getBillEntityId();
                    value = dataEntity.get(fields[0]);
                    value = value instanceof DynamicObject
                            ? ((DynamicObject) value).getPkValue() : value;
                } else {
                    return;
                }
                // Second hop: the records named by the first field are loaded and the ids held in
                // their second field replace the value.
                if (fields.length > 1) {
                    if (StringUtils.isBlank(value)) {
                        return;
                    }
                    // Each comma part becomes a long where possible, otherwise stays a string;
                    // "101,101,abc" yields {101L, "abc"}, so duplicates collapse.
                    Set<Object> pks = Arrays.stream(value.toString().split(",")).map(this::tryParseNumberId).collect(Collectors.toSet());
                    if (pks.isEmpty()) {
                        return;
                    }
                    QFilter filter = new QFilter("id", "in", pks);
                    // Only the id and the second field are loaded for the referenced records.
                    DynamicObject[] loaded = BusinessDataServiceHelper.load(relationFormId, "id," + fields[1], new QFilter[]{filter});
                    if (loaded.length == 0) {
                        return;
                    }
                    // The second field's type is read from the first loaded record; if it is not a
                    // reference property the rule stops, otherwise relationFormId moves on to the
                    // bill that field points to.
                    IDataEntityProperty p = loaded[0].getDataEntityType().getProperties().get(fields[1]);
                    if (p instanceof INoCodeRefBillProp) {
                        relationFormId = ((INoCodeRefBillProp) p).getBillEntityId();
                    } else {
                        return;
                    }
                    // Gathers the second-hop ids from all loaded objects, skips empty ones, splits
                    // comma lists and drops duplicates. Set order is not kept in the joined string.
                    Set<String> collect = Arrays.stream(loaded).map(dy -> dy.get(fields[1])).map(obj -> obj instanceof DynamicObject
                            ? ((DynamicObject) obj).getPkValue() : obj).filter(StringUtils::isNotBlank).flatMap(dy -> Arrays.stream(dy.toString().split(","))).collect(Collectors.toSet());
                    if (collect.isEmpty()) {
                        return;
                    }
                    // Two loaded rows holding "5,6" and "6" produce one comma string containing 5
                    // and 6 once each.
                    value = String.join(",", collect);

                }
                // multi "1" sends the config, target bill id and ids to the multi executor; any
                // other flag uses the single executor, which also receives the dotted path.
                if ("1".equals(multi)) {
                    RelationFormMultiExecutor executor = new RelationFormMultiExecutor(context);
                    executor.execute(configs, relationFormId, value);
                } else {
                    RelationFormSingleExecutor executor = new RelationFormSingleExecutor(context);
                    executor.execute(configs, relationFormId, value, relationFormKey);
                }
            }
        } catch (Exception e) {
            logger.warn(e);
            // The original span is already closed by try-with-resources when the catch runs, so a
            // new span with the same name receives the exception.
            try (EntityTraceSpan span = EntityTracer.create("NoCodeBR", "dealWithBizRule")) {
                span.throwException(e);
            }
        }

    }

    /**
     * Numeric ids become longs so they match numeric keys in the id filter. Any parse failure
     * returns the input unchanged: "42" gives 42L, while "x1" or " 42" stay strings.
     */
    private Object tryParseNumberId(String input) {
        try {
            return Long.parseLong(input);
        } catch (Exception e) {
            return input;
        }
    }

    /**
     * 动态过滤条件转化
     */
    private void parseExpression(List<Map<String, Object>> filterInfos, FormRuleExecuteContext context) {
        // 遍历并解析过滤条件
        for (Map<String, Object> map : filterInfos) {
            // Each filter entry has a left-side fieldName, a value (a JSON string or a list) and a
            // compareType id.
            String fieldName = (String) map.get("fieldName");
            Object value = map.get("value");
            String compareTypeId = (String) map.get("compareType");
            List<Object> valueList = getValueList(value);
            for (Object obj : valueList) {
                if (obj instanceof Map) {
                    Map<String, Object> val = (Map<String, Object>) obj;
                    if (val.get(FIELD_VALUE) instanceof String) {
                        String fieldValue = (String) val.get(FIELD_VALUE);
                        // "${model.amount}" becomes "amount", and "${model.ref.name}" becomes
                        // "ref.name" with first part "ref"; every closing brace is removed, not
                        // just the last one.
                        if (fieldValue.indexOf("${model") != -1) {
                            fieldValue = fieldValue.replace("${model.", "");
                            fieldValue = fieldValue.replace("}", "");
                            String firstFieldName = fieldValue.split("\\.")[0];
                            Object result;
                            RaiseEventSource source = context.getRaiseEventSources().get(0);
                            IDataModel dataModel = context.getModel();
                            // When the rule was raised by a change to this same field, the new
                            // value is taken from the ChangeData; in every other case it is read
                            // from the model.
                            if (!(source.getDataEntities().isEmpty()) && source.getDataEntities().get(0) instanceof ChangeData) {
                                ChangeData data = (ChangeData) source.getDataEntities().get(0);
                                if (firstFieldName.equals(source.getProperty().getName())) {
                                    result = data.getNewValue();
                                } else {
                                    result = dataModel.getValue(firstFieldName);
                                }
                            } else {
                                result = dataModel.getValue(firstFieldName);
                            }
                            IDataEntityProperty property = dataModel.getProperty(firstFieldName);
                            IDataEntityProperty leftProperty = dataModel.getProperty(fieldName.split("\\.")[0]);
                            // Attachment sub-properties and picture properties are resolved by the
                            // filter service from the full path and the compare type, replacing
                            // the plain model value.
                            if (FilterValueService.create().isAttachmentSubProp(dataModel.getDataEntityType(), fieldValue)) {
                                result = FilterValueService.create().getAttachmentPropValue(dataModel, fieldValue, compareTypeId);
                            } else if (FilterValueService.create().isPictureProp(dataModel.getDataEntityType(), fieldValue)) {
                                result = FilterValueService.create().getImagePropValue(dataModel, fieldValue, compareTypeId);
                            }
                            // Date formatting follows the left-side field, while decimal
                            // formatting is taken from the referenced field only when the left
                            // side does not format decimals itself.
                            if (leftProperty instanceof IDateFormatSupport) {
                                result = ((IDateFormatSupport) leftProperty).getFormattedValue(result);
                            }
                            if (!(leftProperty instanceof IDecimalFormatSupport) && property instanceof IDecimalFormatSupport) {
                                result = ((IDecimalFormatSupport) property).getFormattedValue(result);
                            }
                            // The new value is written back into the same map, so the list that
                            // the caller later passes to getFilterInfo already holds the resolved
                            // values.
                            val.put(FIELD_VALUE, NcEntityTypeUtil.getOriginalValue(property, result));
                        }
                    }
                }
            }
        }
    }

    /**
     * The value arrives either as a JSON string, which is parsed here, or as a list that is
     * already built, which is cast as it is.
     */
    private List<Object> getValueList(Object value) {
        List<Object> valueList;
        if (value instanceof String) {
            valueList = SerializationUtils.fromJsonStringToList((String) value, Object.class);
        } else {
            valueList = (List<Object>) value;
        }
        return valueList;
    }

    /**
     * 表单规则
     */
    private void dealWithFormRule(RuleExecuteContext executeContext) {
        try (EntityTraceSpan span = EntityTracer.create("NoCodeBR", "dealWithFormRule")) {
            FormRuleExecuteContext context = (FormRuleExecuteContext) executeContext;
            MainEntityType entityType = context.getModel().getDataEntityType();
            IFormView formView = context.getView();
            String expressionStr = this.getPreCondition();
            // "force:true" skips the condition entirely, so the true actions always run.
            if (!expressionStr.equals("force:true")) {
                List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils.fromJsonString(expressionStr, List.class);
                // 解析过滤条件，需要动态处理
                parseExpression(list, context);
                String formId = context.getModel().getDataEntityType().getName();
                NoCodeDefValueCalculatorService defValueCalculatorService = (NoCodeDefValueCalculatorService) ServiceFactory.getService("NoCodeDefValueCalculatorService");
                // The rewritten filter list is turned into an expression for this form; a blank
                // result ends the rule with no actions applied.
                String expression = defValueCalculatorService.getFilterInfo(list, formId);
                if (StringUtils.isBlank(expression)) {
                    return;
                }
                span.addTag("noCodeBr_expression", expression);
                RowDataModel rowModel = new RowDataModel(formId, context.getModel());
                // 执行表达式
                ExpressionParameter parameter = new ExpressionParameter(expression, rowModel);
                RowDataEntity dataEntity = (RowDataEntity) context.getDataEntities().get(0);

                parameter.setActiveRow(dataEntity.getDataEntity());
                parameter.setRowIndex(dataEntity.getRowIndex());
                // Only a Boolean true lets the actions run; null or false returns here, and a
                // non-Boolean result fails the cast and ends in the catch.
                Object expValue = NoCodeCalcExprParser.getExpressionValue(parameter);
                span.addTag("noCodeBr_expValue", expValue == null ? null : expValue.toString());
                span.addLocaleTag("dataEntity", dataEntity.getDataEntity());
                if (expValue == null || !(Boolean) expValue) {
                    return;
                }
            }
            // These three maps persist through the page cache between rule runs on the same view:
            // they are loaded here, updated by every action, and written back at the end.
            Map<String, String> stateMap = new HashMap<>();
            Map<String, String> requiredMap = new HashMap<>();
            // 记录单据之前的字段状态
            String stateStr = formView.getPageCache().get("nocodefieldstatemap");
            String requiredStr = formView.getPageCache().get("nocodefieldrequiredmap");
            if (StringUtils.isNotBlank(stateStr)) {
                stateMap = (Map<String, String>) SerializationUtils.fromJsonString(stateStr, Map.class);
            }
            if (StringUtils.isNotBlank(requiredStr)) {
                requiredMap = (Map<String, String>) SerializationUtils.fromJsonString(requiredStr, Map.class);
            }
            Map<String, Integer> currentStatus = new HashMap<>();
            String statusStr = formView.getPageCache().get("currentStatus");
            if (StringUtils.isNotBlank(statusStr)) {
                currentStatus = (Map<String, Integer>) SerializationUtils.fromJsonString(statusStr, Map.class);
            }
            List<Map<String, Object>> controls = new ArrayList<>();
            // Designer metadata is loaded on every run, and key2Ap maps each control key to its
            // control so parent containers can be identified by type.
            FormMetadata metadata = getFormmetaData(formView);
            List<ControlAp<?>> controlAps = metadata.getItems();
            Map<String, ControlAp<?>> key2Ap = controlAps.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
            // Each true action has a string actionType and a fieldName that is either one key or a
            // list of keys; any other shape leaves the key list empty.
            for (Map<String, Object> action : this.getTrueActions()) {
                String actionType = String.valueOf(action.get("actionType"));
                Object fieldKey = action.get("fieldName");
                List<String> list = new ArrayList<>(10);
                if (fieldKey instanceof String) {
                    list.add(fieldKey.toString());
                } else if (fieldKey instanceof List) {
                    list.addAll((List<String>) fieldKey);
                }
                // Shared by all the keys of one action, so a container reached from several child
                // fields is emitted and walked only once for that action.
                Set<String> allParentKeys = new HashSet<>(10);
                for (String key : list) {
                    IDataEntityProperty property = entityType.findProperty(key);
                    // 转换关联日期范围控件key
                    if (property instanceof NoCodeDateTimeProp) {
                        NoCodeDateTimeProp timeProp = (NoCodeDateTimeProp) property;
                        // A date field linked to a date range is addressed by its base key:
                        // "date1_startdate" becomes "date1".
                        if (StringUtils.isNotBlank(timeProp.getRelateDateTimeRange()) && key.indexOf("_startdate") != -1) {
                            key = key.replace("_startdate", "");
                        } else if (StringUtils.isNotBlank(timeProp.getRelateDateTimeRange()) && key.indexOf("_enddate") != -1) {
                            // 结束日期控件在规则配置中的 key 带 _enddate 后缀
                            key = key.replace("_enddate", "");
                        }
                    }

                    // Required or not-required actions only touch requiredMap and controls; a
                    // field whose FieldRequired custom property equals "3" is left out entirely.
                    if (ActionTypeEnum.MustInput.getValue().equals(actionType) || ActionTypeEnum.NonMustInput.getValue().equals(actionType)) {
                        if (property == null) {
                            // When the base key of a date range has no property of its own, its
                            // start-date property stands in for it.
                            property = entityType.findProperty(key + "_startdate");
                        }
                        DynamicProperty dynProp = null;
                        if (property != null) {
                            dynProp = (DynamicProperty) property;
                        }
                        if (dynProp != null && (dynProp.getCustomProperty("FieldRequired") == null || !("3".equals(dynProp.getCustomProperty("FieldRequired"))))) {
                            requiredMap.put(dynProp.getName(), actionType);
                            // Entry fields are addressed through the entry's name, with the value
                            // packed as "key@@actionType", for example k "entry1" and v "qty@@"
                            // followed by the action type.
                            if (dynProp != null && dynProp.getParent() instanceof EntryType) {
                                // 子表字段
                                controls.add(Maps.of("k", dynProp.getParent().getName(), "v", key + "@@" + actionType));
                            } else {
                                controls.add(Maps.of("k", key, "v", actionType));
                            }
                        }
                    } else {
                        // Lookup fallbacks for state actions: "date1" tries "date1_startdate", and
                        // "date1_x" then tries "date1_startdate" after dropping the last
                        // underscore part.
                        if (property == null) {
                            property = entityType.findProperty(key + "_startdate");
                            if (property == null && key.indexOf("_") != -1) {
                                // 去掉 key 最后一段后缀，再按日期范围起始字段查找
                                property = entityType.findProperty(key.substring(0, key.lastIndexOf("_")) + "_startdate");
                            }
                        }
                        // stateMap is keyed by the resolved property name when one was found,
                        // otherwise by the raw key.
                        if (property != null) {
                            stateMap.put(property.getName(), actionType);
                        } else {
                            stateMap.put(key, actionType);
                        }
                        List<String> parentKeys = new ArrayList<>(10);
                        // Ancestor containers whose cached status is above the target status are
                        // collected, so that a parent can be changed along with the field.
                        findParent(key, actionType, currentStatus, parentKeys, metadata, allParentKeys);
                        if (!parentKeys.isEmpty()) {
                            for (String pKey : parentKeys) {
                                ControlAp<?> ap = key2Ap.get(pKey);
                                String pVal = actionType;
                                // Group containers always get "1" whatever the action; an entry
                                // container also has its table buttons updated.
                                if (ap instanceof NoCodeGroupContainerAp) {
                                    pVal = "1";
                                }
                                controls.add(Maps.of("k", pKey, "v", pVal));
                                if (ap instanceof NoCodeEntryAp) {
                                    IDataEntityProperty tableProp = entityType.getProperty(pKey);
                                    setBtnStatusFromTable(tableProp, actionType, formView, controls);
                                }
                                stateMap.put(pKey, pVal);
                                // actionType must be numeric, since it is parsed into the cached
                                // status here and below.
                                currentStatus.put(pKey, Integer.parseInt(pVal));
                            }
                        }
                        // The field's own status is recorded after its parents, so later actions
                        // in this run compare against the updated values.
                        currentStatus.put(key, Integer.parseInt(actionType));
                        if (property != null && property.getParent() instanceof EntryType) {
                            // 子表字段
                            controls.add(Maps.of("k", property.getParent().getName(), "v", key + "@@" + actionType));
                        } else {
                            controls.add(Maps.of("k", key, "v", actionType));
                        }
                        // The property may be null here; only reference-bill table properties
                        // cause any button change.
                        setBtnStatusFromTable(property, actionType, formView, controls);
                    }
                }
            }
            formView.getPageCache().put("nocodefieldstatemap", SerializationUtils.toJsonString(stateMap));
            formView.getPageCache().put("nocodefieldrequiredmap", SerializationUtils.toJsonString(requiredMap));
            formView.getPageCache().put("currentStatus", SerializationUtils.toJsonString(currentStatus));
            IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
            // Every collected {k, v} pair goes to the client in a single setControlState action.
            clientViewProxy.addAction("setControlState", controls);
        } catch (Exception e) {
            logger.warn(e);
            try (EntityTraceSpan span = EntityTracer.create("NoCodeBR", "dealWithFormRule")) {
                span.throwException(e);
            }
        }

    }

    /**
     * Only affects reference-bill table properties. For actionType 2, 3 or 4 the configured new
     * and select buttons are set to "4"; for "1" each button is set to "1" only if the table
     * allows showing it. In both cases a page-cache flag named after the table is set to "true";
     * any other actionType changes nothing.
     */
    private void setBtnStatusFromTable(IDataEntityProperty property, String actionType, IFormView formView, List<Map<String, Object>> controls) {
        if (property instanceof NoCodeRefBillTableProp && Arrays.asList(new String[]{"2", "3", "4"}).contains(actionType)) {
            NoCodeRefBillTableProp tableProp = (NoCodeRefBillTableProp) property;
            formView.getPageCache().put("nocode_table_formrule" + property.getName(), "true");
            if (StringUtils.isNotBlank(tableProp.getCustomProperty("newEntry"))) {
                controls.add(Maps.of("k", tableProp.getCustomProperty("newEntry"), "v", "4"));
            }
            if (StringUtils.isNotBlank(tableProp.getCustomProperty("selectEntry"))) {
                controls.add(Maps.of("k", tableProp.getCustomProperty("selectEntry"), "v", "4"));
            }
        }
        // 可编辑
        if (property instanceof NoCodeRefBillTableProp && "1".equals(actionType)) {
            NoCodeRefBillTableProp tableProp = (NoCodeRefBillTableProp) property;
            formView.getPageCache().put("nocode_table_formrule" + property.getName(), "true");
            if (tableProp.canShowNewBtn() && StringUtils.isNotBlank(tableProp.getCustomProperty("newEntry"))) {
                controls.add(Maps.of("k", tableProp.getCustomProperty("newEntry"), "v", "1"));
            }
            if (tableProp.canShowSelectBtn() && StringUtils.isNotBlank(tableProp.getCustomProperty("selectEntry"))) {
                controls.add(Maps.of("k", tableProp.getCustomProperty("selectEntry"), "v", "1"));
            }
        }
    }

    /**
     * Loads the designer metadata of the real bill entity behind the view in the current language
     * and converts it into FormMetadata; it is protected, so a subclass can override it.
     */
    protected FormMetadata getFormmetaData(IFormView formView) {
        String id = NcEntityTypeUtil.getRealBillEntityId(formView.getEntityId());
        Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang().toString());
        FormMetadataConverter converter = new FormMetadataConverter();
        return (FormMetadata) converter.convertTo(designerMetadata);
    }

    /**
     * Walks up the container tree while cached statuses are above the target. Example: the field
     * has status 3 and the target is 1, its group has 3, so the group is added and walked in turn;
     * a grandparent with 1 stops the walk. The walk also stops when the key has no cached status
     * or when the parent is the bill form root.
     */
    private void findParent(String key, String targetStatus, Map<String, Integer> currentStatus, List<String> parentKeys, FormMetadata metadata, Set<String> allParentKeys) {
        if (currentStatus == null || currentStatus.isEmpty() || currentStatus.get(key) == null) {
            return;
        }
        int status = currentStatus.get(key);
        int target = Integer.parseInt(targetStatus);
        if (status <= target) {
            return;
        }
        List<ControlAp<?>> controlAps = metadata.getItems();
        // The key-to-control map is rebuilt on every call and every level of the recursion.
        Map<String, ControlAp<?>> key2Ap = controlAps.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
        ControlAp<?> ap = key2Ap.get(key);
        String parentId = ap.getParentId();
        ControlAp<?> parentAp = metadata.getItem(parentId);
        if (parentAp instanceof NoCodeBillFormAp) {
            return;
        }
        int parentStatus = currentStatus.get(parentAp.getKey());
        if (parentStatus <= target) {
            return;
        }
        // allParentKeys keeps a container from being added or walked again within the same action.
        if (!allParentKeys.contains(parentAp.getKey())) {
            parentKeys.add(parentAp.getKey());
            allParentKeys.add(parentAp.getKey());
            findParent(parentAp.getKey(), targetStatus, currentStatus, parentKeys, metadata, allParentKeys);
        }
    }

}
