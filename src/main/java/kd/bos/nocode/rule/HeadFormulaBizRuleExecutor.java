/*
 * Computes a formula business rule for a header field by gathering a value for each dependency key
 * of the rule from the form's data model, evaluating the expression with those values and writing
 * the result to the affected field. Keys are comma separated. Dotless keys of no-code or
 * entry-reference properties are converted directly. Dotted keys are resolved by the type of the
 * property named by their first segment, which means reading entry rows, loading referenced
 * records, or reading attachments and reference objects. When the expression text equals the
 * dependency keys, conversions use the affected field's property instead of each source field's
 * own, and errors in either step go to a new trace span's throwException.
 */
package kd.bos.nocode.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.nocode.expression.NoCodeCalcExprParser;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HeadFormulaBizRuleExecutor {
    /**
     * Supplies the dependency keys and the affected field key.
     */
    private NoCodeBR br;
    private FormRuleExecuteContext executeContext;
    /**
     * Taken from the execute context at construction; every read and the final write go through
     * it.
     */
    private IDataModel model;

    public HeadFormulaBizRuleExecutor(NoCodeBR br, FormRuleExecuteContext executeContext) {
        this.br = br;
        this.executeContext = executeContext;
        this.model = executeContext.getModel();
    }

    public void execute(ExpressionParameter parameter) {
        try(EntityTraceSpan span = EntityTracer.create("HeadFormulaBizRuleExecutor", "execute")) {
            // Maps each dependency key, stored exactly as written in the rule with its dots, to
            // its resolved value.
            Map<String, Object> values = new HashMap<>(16);
            String depKeys = br.getDepFldKeys();
            // With no dependency keys the expression is evaluated against an empty map.
            if (StringUtils.isBlank(depKeys)) {
                calcFormulaValue(parameter, values);
                return;
            }
            /*
             计算公式的所有依赖字段的值, key 字段key value 字段值
             1. 字段类型不是基础资料 直接取 entity.getValue(key) + 类型转换
            2. 字段类型是基础资料
             */
            IDataEntityProperty affectProp = model.getProperty(br.getAffectFldKeys());
            boolean isFormulaExpression = true;
            //宽表公式规则
            if (parameter.getExpression().equalsIgnoreCase(depKeys)) {
                isFormulaExpression = false;
            }

            String[] depKeyArray = depKeys.split(",");
            for (String s : depKeyArray) {
                // A dotless key is handled here only for NoCodeProp and NoCodeRefBillTableProp;
                // any other property type falls through to the dotted handling below, with the
                // whole key as its single segment.
                if (s.indexOf(".") == -1) {
                    Object val = model.getValue(s);
                    IDataEntityProperty p = model.getProperty(s);

                    IDataEntityProperty sourceProp = p;
                    if (!isFormulaExpression) {
                        sourceProp = affectProp;
                    }
                    // The model value is converted by getDBValue against the chosen source
                    // property.
                    if (p instanceof NoCodeProp) {
                        val = ((NoCodeProp) p).getDBValue(val, sourceProp);
                        values.put(s, val);
                        continue;
                    } else if (p instanceof NoCodeRefBillTableProp) {
                        //表单属性的分录属性，单选或多选基础资料的id
                        String refBillKey = ((NoCodeRefBillTableProp) p).getRefBillKey();
                        // The value comes from the reference field named by getRefBillKey rather
                        // than from this key, and is converted by that field's single- or
                        // multi-select property depending on getMulti.
                        Object refValue = model.getValue(refBillKey);
                        //单选
                        if (((NoCodeRefBillTableProp) p).getMulti() == 0) {
                            NoCodeRefBillProp refBillProp = (NoCodeRefBillProp) model.getProperty(refBillKey);
                            val = refBillProp.getDBValue(refValue, sourceProp);
                        } else {
                            //多选
                            NoCodeMulRefBillProp refBillProp = (NoCodeMulRefBillProp) model.getProperty(refBillKey);
                            val = refBillProp.getDBValue(refValue, sourceProp);
                        }
                        values.put(s, val);
                        continue;
                    }
                }

                String[] fieldSplits = s.split("\\.");

                IDataEntityProperty property = model.getProperty(fieldSplits[0]);
                if (property instanceof NoCodeRefBillTableProp) {
                    //分录基础资料属性
                    DynamicObjectCollection collection = model.getEntryEntity(fieldSplits[0]);
                    // When the entry table is empty but its reference field is set, the view is
                    // asked to refresh that table, and the collection is read again so any rows
                    // the refresh adds are used.
                    if (collection.size() == 0) {
                        NoCodeRefBillTableProp tableProp = (NoCodeRefBillTableProp) property;
                        if (model.getValue(tableProp.getRefBillKey()) != null) {
                            this.executeContext.getView().updateView(tableProp.getName());
                        }
                    }
                    collection = model.getEntryEntity(fieldSplits[0]);
                    if (collection.size() == 0) {
                        //分录行为空
                        values.put(s, null);
                    } else if (s.indexOf("fbasedataid") != -1) {
                        //多表字段的mdl附件属性
                        DynamicObjectCollection col = collection.get(0).getDynamicObjectCollection(fieldSplits[1]);
                        if (col.isEmpty()) {
                            //分录行为空
                            values.put(s, null);
                        } else if (fieldSplits.length == 4) {
                            List<DynamicObject> objs = NoCodeProp.sortAttachment(col);
                            DynamicObject obj = objs.get(0).getDynamicObject("fbasedataid");
                            values.put(s, obj.get(fieldSplits[3]));
                        } else {
                            //返回所有rows
                            values.put(s, col);
                        }
                    } else {
                        IDataEntityProperty sourceProp = getSourceProp(isFormulaExpression, affectProp, fieldSplits[1], collection.getDynamicObjectType());
                        // One row gives its display value; several rows give their display values
                        // joined by commas. A null display value becomes a single space in both
                        // cases, so rows "A", null and "C" give "A, ,C".
                        if (collection.size() == 1) {
                            values.put(s, NoCodeProp.getDisplayValue(collection.get(0), fieldSplits[1], sourceProp) == null ? " " : NoCodeProp.getDisplayValue(collection.get(0), fieldSplits[1], sourceProp));
                        } else {
                            String val = collection.stream().map(o -> NoCodeProp.getDisplayValue(o, fieldSplits[1], sourceProp) == null ? " " : NoCodeProp.getDisplayValue(o, fieldSplits[1], sourceProp)).map(Object::toString).collect(Collectors.joining(","));
                            values.put(s, val);
                        }
                    }
                } else if (property instanceof NoCodeMulRefBillProp) {
                    //分录基础资料属性
                    String pks = (String) model.getValue(fieldSplits[0]);
                    if (StringUtils.isBlank(pks)) {
                        //分录行为空
                        values.put(s, null);
                    } else {
                        List<Long> pkList = new ArrayList<>(10);
                        String[] pkArray = pks.split(",");
                        NoCodeMulRefBillProp prop = (NoCodeMulRefBillProp) property;
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType(prop.getBillEntityId());

                        for (int i = 0; i < pkArray.length; i++) {
                            pkList.add(Long.parseLong(pkArray[i]));
                        }
                        // Records are loaded with the entity type of the referenced bill; for
                        // attachment keys only the first loaded record is read, while display
                        // values cover all of them, comma-joined as for entry rows.
                        DynamicObject[] cols = BusinessDataServiceHelper.load(pkList.toArray(), entityType);
                        if (cols.length == 0) {
                            //引用的记录已删除
                            values.put(s, null);
                        } else if (s.indexOf("fbasedataid") != -1) {
                            //多表字段的mdl附件属性
                            DynamicObjectCollection col = cols[0].getDynamicObjectCollection(fieldSplits[1]);
                            if (col.isEmpty()) {
                                //分录行为空
                                values.put(s, null);
                            } else if (fieldSplits.length == 4) {
                                List<DynamicObject> objs = NoCodeProp.sortAttachment(col);
                                DynamicObject obj = objs.get(0).getDynamicObject("fbasedataid");
                                values.put(s, obj.get(fieldSplits[3]));
                            } else {
                                //返回所有rows
                                values.put(s, col);
                            }
                        } else {
                            IDataEntityProperty sourceProp = getSourceProp(isFormulaExpression, affectProp, fieldSplits[1], cols[0].getDynamicObjectType());
                            if (cols.length == 1) {
                                values.put(s, NoCodeProp.getDisplayValue(cols[0], fieldSplits[1], sourceProp) == null ? " " : NoCodeProp.getDisplayValue(cols[0], fieldSplits[1], sourceProp));
                            } else {
                                String val = Arrays.stream(cols).map(o -> NoCodeProp.getDisplayValue(o, fieldSplits[1], sourceProp) == null ? " " : NoCodeProp.getDisplayValue(o, fieldSplits[1], sourceProp)).map(Object::toString).collect(Collectors.joining(","));
                                values.put(s, val);
                            }
                        }
                    }
                } else if (property instanceof NoCodeAttachmentProp) {
                    //表字段的mdl附件属性
                    DynamicObjectCollection col = model.getDataEntity().getDynamicObjectCollection(fieldSplits[0]);
                    if (col.isEmpty()) {
                        //主表行为空
                        values.put(s, null);
                    } else {
                        List<DynamicObject> objs = NoCodeProp.sortAttachment(col);
                        DynamicObject obj = objs.get(0).getDynamicObject("fbasedataid");
                        values.put(s, obj.get(fieldSplits[2]));
                    }
                } else {
                    //表字段的本地字段属性
                    DynamicObject obj = model.getDataEntity().getDynamicObject(fieldSplits[0]);
                    if (obj == null) {
                        //主表行为空
                        values.put(s, null);
                    } else if (s.indexOf("fbasedataid") != -1) {
                        //多表字段的mdl附件属性
                        DynamicObjectCollection col = obj.getDynamicObjectCollection(fieldSplits[1]);
                        if (col.isEmpty()) {
                            //主表行为空
                            values.put(s, null);
                        } else {
                            List<DynamicObject> objs = NoCodeProp.sortAttachment(col);
                            DynamicObject attObj = objs.get(0).getDynamicObject("fbasedataid");
                            // For attachments on the reference object, the fourth segment names
                            // the field whose display value is taken from the first sorted
                            // attachment.
                            IDataEntityProperty sourceProp = getSourceProp(isFormulaExpression, affectProp, fieldSplits[3], attObj.getDynamicObjectType());
                            values.put(s, NoCodeProp.getDisplayValue(attObj, fieldSplits[3], sourceProp));
                        }
                    } else {
                        IDataEntityProperty sourceProp = getSourceProp(isFormulaExpression, affectProp, fieldSplits[1], obj.getDynamicObjectType());
                        Object value = NoCodeProp.getDisplayValue(obj, fieldSplits[1], sourceProp);

                        //宽表公式转换null值为空
                        if (isFormulaExpression && value == null) {
                            value = "";
                        }
                        values.put(s, value);
                    }
                }
            }
            // Runs once every key has an entry in the map.
            calcFormulaValue(parameter, values);
        } catch (Exception exp) {
            // The try-with-resources span is already closed when the catch runs, so a fresh span
            // with the same names reports the exception.
            try (EntityTraceSpan span = EntityTracer.create("HeadFormulaBizRuleExecutor", "execute")) {//NOSONAR
                span.throwException(exp);
            }
        }
    }


    /**
     * Returns the field's property from the given entity type, or the affected field's property
     * when not in formula-expression mode.
     */
    private IDataEntityProperty getSourceProp(boolean isFormulaExpression, IDataEntityProperty affectProp, String fieldKey, DynamicObjectType entityType) {
        IDataEntityProperty sourceProp = entityType.getProperty(fieldKey);
        //非公式表达式时使用受影响字段的属性
        if (!isFormulaExpression) {
            sourceProp = affectProp;
        }
        return sourceProp;
    }

    private void calcFormulaValue(ExpressionParameter parameter, Map<String, Object> values) {
        try (EntityTraceSpan span = EntityTracer.create("HeadFormulaBizRuleExecutor", "calcFormulaValue")) {
            // Both the input map and the computed value are tagged on the span for tracing.
            span.addLocaleTag("var:", values);

            Object val = NoCodeCalcExprParser.getExpressionValue(parameter, values);
            span.addLocaleTag("val:", val);
            IDataEntityProperty property = model.getProperty(br.getAffectFldKeys());
            // With no property for the affected key, the computed value is not written anywhere.
            if (property != null) {
                // NoCodeProp fields get the value passed through formatDefValue and stored with
                // setDBValue; any other property is set through the model directly.
                if (property instanceof NoCodeProp) {
                    //多选基础资料设置值
                    NoCodeProp prop = (NoCodeProp) property;
                    Object value = prop.formatDefValue(val);
                    prop.setDBValue(model, br.getAffectFldKeys(), value);
                } else {
                    model.setValue(br.getAffectFldKeys(), val);
                }
            }
        } catch (Exception exp) {
            // As in execute, the span from the try is closed here, so a fresh one reports the
            // exception.
            try (EntityTraceSpan span = EntityTracer.create("HeadFormulaBizRuleExecutor", "calcFormulaValue")) {//NOSONAR
                span.throwException(exp);
            }

        }
    }
}
