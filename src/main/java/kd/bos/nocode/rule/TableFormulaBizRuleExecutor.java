/*
 * Computes a formula or a total for one column of a linked-table entry and writes the result back
 * into the form's data model. execute first checks that the key pair names a
 * NoCodeRefBillTableProp with a bound reference field. It then fills one values map from three
 * sources: head fields, fields of records referenced from the head (including attachments and
 * multi-references loaded from the database), and per-row entry columns through fillTableFieldVal.
 * Finally it passes the map to a calcFormulaValue overload, which evaluates the expression with
 * NoCodeCalcExprParser and stores the value in the target column. getSourceProp chooses which
 * property formats each value. The only state shared across these steps is the three fields set in
 * the constructor.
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
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.nocode.expression.NoCodeCalcExprParser;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TableFormulaBizRuleExecutor {

    private NoCodeBR br;

    private FormRuleExecuteContext executeContext;

    /**
     * Taken from the execute context once in the constructor; every read and write below goes
     * through this model.
     */
    private IDataModel model;

    public TableFormulaBizRuleExecutor(NoCodeBR br, FormRuleExecuteContext executeContext) {
        this.br = br;
        this.executeContext = executeContext;
        this.model = executeContext.getModel();
    }

    /**
     * Expects currentKey as {tableKey, columnKey}. Work stops early when the table is not a linked
     * table or has no usable reference field.
     */
    public void execute(ExpressionParameter parameter, String[] currentKey) {
        try (EntityTraceSpan span = EntityTracer.create("TableFormulaBizRuleExecutor", "execute")) {
            //currentKey[0]:表格，currentKey[1]:表格里面的某个字段
            if (currentKey.length > 2) {
                // Keys deeper than table.column are not handled by this executor.
                return;
            }

            IDataEntityProperty property = model.getProperty(currentKey[0]);
            // 只处理关联表格属性
            if (!(property instanceof NoCodeRefBillTableProp)) {
                return;
            }
            NoCodeRefBillTableProp table = (NoCodeRefBillTableProp) property;
            String refBillKey = table.getRefBillKey();
            // A linked table with no bound reference field has nothing to compute from, so it is
            // skipped.
            if (StringUtils.isBlank(refBillKey)) {
                return;
            }
            IDataEntityProperty refBillProp = model.getProperty(refBillKey);
            if (refBillProp == null) {
                return;
            }
            // Keys are dependency keys exactly as written in the expression, e.g. "price" for a
            // head field or "entry.qty" for a table column, so the parser can resolve them by
            // name.
            Map<String, Object> values = new HashMap<>(16);
            String depKeys = this.br.getDepFldKeys();

            // With no dependencies, the expression is evaluated once for the current row against
            // an empty map.
            if (StringUtils.isBlank(depKeys)) {
                calcFormulaValue(parameter, currentKey, values);
                return;
            }
            IDataEntityProperty affectProp = model.getProperty(currentKey[1]);
            //表达式与依赖字段相同时为合计，否则是公式
            boolean isFormulaExpression = true;
            // The comparison ignores case. Expression "entry.qty" with depKeys "entry.qty" is a
            // total, while "entry.qty*2" against the same depKeys is a formula.
            if (parameter.getExpression().equalsIgnoreCase(depKeys)) {
                isFormulaExpression = false;
            }

            // Keys are split on commas without trimming, so a key with surrounding spaces will not
            // match any field.
            String[] depKeyArray = depKeys.split(",");
            //处理表头字段
            boolean headFieldExists = false;
            //处理表格字段
            List<String> tableFields = new ArrayList<>(10);
            for (String s : depKeyArray) {
                // A key without a dot is a head field of the current record. For NoCodeProp fields
                // the raw value is converted by getDBValue, using the target property when
                // computing a total.
                if (s.indexOf(".") == -1) {
                    Object val = model.getValue(s);
                    IDataEntityProperty p = model.getProperty(s);
                    if (p instanceof NoCodeProp) {
                        IDataEntityProperty sourceProp = p;
                        if (!isFormulaExpression) {
                            //如果是合计
                            sourceProp = affectProp;
                        }
                        val = ((NoCodeProp) p).getDBValue(val, sourceProp);
                    }
                    values.put(s, val);
                    // Any head dependency means every table row must be recomputed later, because
                    // one head value feeds all rows.
                    headFieldExists = true;
                } else {
                    String[] fieldSplits = s.split("\\.");
                    // A key whose first segment is this table is an entry column. It is only
                    // collected here and read per row later.
                    if (fieldSplits[0].equals(currentKey[0])) {
                        IDataEntityProperty fieldProperty = model.getProperty(fieldSplits[1]);
                        // Attachment columns keep the full dotted key. Other columns are reduced
                        // to the column name, because fillTableFieldVal rebuilds "table.column" as
                        // the map key ("entry.qty" becomes "qty", then is stored again as
                        // "entry.qty").
                        if (fieldProperty instanceof NoCodeAttachmentProp) {
                            tableFields.add(s);
                        } else {
                            tableFields.add(fieldSplits[1]);
                        }
                    } else {
                        // The key points into another field on the head record, so it also counts
                        // as a head dependency.
                        headFieldExists = true;
                        Object obj = model.getDataEntity().get(fieldSplits[0]);
                        IDataEntityProperty fieldProperty = model.getProperty(fieldSplits[0]);
                        if (fieldProperty instanceof NoCodeAttachmentProp) {
                            DynamicObjectCollection col = model.getDataEntity().getDynamicObjectCollection(fieldSplits[0]);
                            // An empty attachment list maps to null. Otherwise the first
                            // attachment after sortAttachment supplies the attribute named by the
                            // third key segment.
                            if (col.isEmpty()) {
                                values.put(s, null);
                            } else {
                                List<DynamicObject> objs = NoCodeProp.sortAttachment(col);

                                DynamicObject attObj = objs.get(0).getDynamicObject("fbasedataid");
                                values.put(s, attObj.get(fieldSplits[2]));
                            }
                        } else {
                            // A single reference yields a DynamicObject. Any other non-null value
                            // is treated as a comma-separated string of primary keys for a
                            // multi-reference field.
                            if (obj == null) {
                                values.put(s, null);
                            } else if (obj instanceof DynamicObject) {
                                DynamicObject dynamicObject = (DynamicObject) obj;
                                IDataEntityProperty sourceProp = getSourceProp(isFormulaExpression, affectProp, fieldSplits[1], dynamicObject.getDynamicObjectType());
                                values.put(s, NoCodeProp.getDisplayValue(dynamicObject, fieldSplits[1], sourceProp));
                            } else {
                                span.addLocaleTag("obj:", obj);
                                String pks = obj.toString();
                                if (StringUtils.isBlank(pks)) {
                                    values.put(s, null);
                                } else {
                                    String[] pkArray = pks.split(",");
                                    List<Long> pkList = new ArrayList<>(10);
                                    NoCodeMulRefBillProp prop = (NoCodeMulRefBillProp)model.getProperty(fieldSplits[0]);
                                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(prop.getBillEntityId());
                                    for (int i = 0; i < pkArray.length; i++) {
                                        // A non-numeric key throws NumberFormatException, which
                                        // reaches the outer catch.
                                        pkList.add(Long.parseLong(pkArray[i]));
                                    }
                                    DynamicObject[] cols = BusinessDataServiceHelper.load(pkList.toArray(new Object[0]), entityType);
                                    if (cols.length == 0) {
                                        //引用的记录已删除
                                        values.put(s, null);
                                        // Moves on to the next dependency key, leaving null for
                                        // this one.
                                        continue;
                                    }

                                    IDataEntityProperty sourceProp = getSourceProp(isFormulaExpression, affectProp, fieldSplits[1], cols[0].getDynamicObjectType());

                                    // Each loaded record contributes its display value, and null
                                    // becomes a single space so positions stay aligned. For
                                    // example, records showing "A" and null produce "A, ".
                                    String val = Arrays.stream(cols)
                                            .map(o -> NoCodeProp.getDisplayValue(o, fieldSplits[1], sourceProp) == null ? " " : NoCodeProp.getDisplayValue(o, fieldSplits[1], sourceProp))
                                            .map(Object::toString).collect(Collectors.joining(","));
                                    values.put(s, val);
                                }
                            }

                        }
                    }
                }
            }
            //处理分录字段值
            DynamicObjectCollection collection = model.getEntryEntity(currentKey[0]);
            // On a field-change (ChangeData) or an ItemReset event, a head dependency triggers a
            // recompute of every row. Otherwise only the row in the parameter is recomputed. For
            // other event sources, only that row is computed, and only when the table has rows.
            if (executeContext.getDataEntities().get(0) instanceof ChangeData || "ItemReset".equals(executeContext.getRaiseEventSources().get(0).getRaiseEventType().name())) {
                if (headFieldExists) {
                    // The same map is reused for each row, so every row overwrites the previous
                    // row's column entries before evaluation.
                    for (int i = 0; i < collection.size(); i++) {
                        DynamicObject dy = collection.get(i);
                        for (String key : tableFields) {
                            fillTableFieldVal(key, values, dy, currentKey, isFormulaExpression);
                        }
                        calcFormulaValue(parameter, currentKey, values, i);
                    }
                } else {
                    // Only table columns changed, so only the row named by the parameter's row
                    // index is refreshed.
                    DynamicObject dy = collection.get(parameter.getRowIndex());
                    for (String key : tableFields) {
                        fillTableFieldVal(key, values, dy, currentKey, isFormulaExpression);
                    }
                    calcFormulaValue(parameter, currentKey, values);
                }
            } else if (!collection.isEmpty()) {
                DynamicObject dy = collection.get(parameter.getRowIndex());
                for (String key : tableFields) {
                    fillTableFieldVal(key, values, dy, currentKey, isFormulaExpression);
                }
                calcFormulaValue(parameter, currentKey, values);
            }
        } catch (Exception exc) {
            try (EntityTraceSpan span = EntityTracer.create("TableFormulaBizRuleExecutor", "execute")) {
                span.throwException(exc);
            }
        }
    }

    /**
     * For a formula, the field's own property in the given entity type formats the value. For a
     * total, the target property is used instead, so summed values share the target's format. The
     * lookup runs in both cases.
     */
    private IDataEntityProperty getSourceProp(boolean isFormulaExpression, IDataEntityProperty affectProp, String fieldKey, DynamicObjectType entityType) {
        IDataEntityProperty sourceProp = entityType.getProperty(fieldKey);
        if (!isFormulaExpression) {
            //如果是合计
            sourceProp = affectProp;
        }
        return sourceProp;
    }


    /**
     * Reads one table column from row dy into values. A dotted key changes the map only when it
     * names an attachment column. A plain column key is stored under "table.column", for example
     * "qty" in table "entry" becomes "entry.qty".
     */
    private void fillTableFieldVal(String key, Map<String, Object> values, DynamicObject dy, String[] currentKey, boolean isFormulaExpression) {
        if (key.indexOf(".") != -1) {
            String[] fieldSplits = key.split("\\.");
            IDataEntityProperty fieldProperty = model.getProperty(fieldSplits[1]);
            if (fieldProperty instanceof NoCodeAttachmentProp) {
                DynamicObjectCollection col = dy.getDynamicObjectCollection(fieldSplits[1]);
                if (col.isEmpty()) {
                    values.put(key, null);
                    return;
                } else {
                    // A four-segment key asks for one attribute of the first sorted attachment. A
                    // shorter key stores the whole attachment collection.
                    if (fieldSplits.length == 4) {
                        List<DynamicObject> objs = NoCodeProp.sortAttachment(col);
                        DynamicObject obj = objs.get(0).getDynamicObject("fbasedataid");
                        values.put(key, obj.get(fieldSplits[3]));
                    } else {
                        values.put(key, col);
                    }
                    return;
                }
            }
        } else {
            IDataEntityProperty affectProp = model.getProperty(currentKey[1]);
            IDataEntityProperty sourceProp = getSourceProp(isFormulaExpression, affectProp, key, dy.getDynamicObjectType());
            // The map key is rebuilt here to match the name used in the expression.
            values.put(currentKey[0] + "." + key, NoCodeProp.getDisplayValue(dy, key, sourceProp));
        }
    }

    /**
     * 设置值
     *
     * @param parameter  公式参数
     * @param values     引用字段值
     * @param currentKey 当前字段
     */
    private void calcFormulaValue(ExpressionParameter parameter, String[] currentKey, Map<String, Object> values) {
        try (EntityTraceSpan span = EntityTracer.create("TableFormulaBizRuleExecutor", "calcFormulaValue")) {
            span.addLocaleTag("var1:", values);
            span.addTag("index1:", parameter.getRowIndex() + "");
            Object val = NoCodeCalcExprParser.getExpressionValue(parameter, values);
            span.addLocaleTag("val1:", val);
            IDataEntityProperty property = model.getProperty(currentKey[1]);
            if (property != null) {
                if (property instanceof NoCodeProp) {
                    NoCodeProp prop = (NoCodeProp) property;
                    Object value = prop.formatDefValue(val);
                    prop.setDBValue(model, currentKey[1], value, parameter.getRowIndex());
                } else {
                    model.setValue(currentKey[1], val, parameter.getRowIndex());
                }
            }
        } catch (Exception e) {
            try (EntityTraceSpan span = EntityTracer.create("TableFormulaBizRuleExecutor", "calcFormulaValue")) {
                span.throwException(e);
            }
        }
    }

    /**
     * 设置值
     *
     * @param parameter  公式参数
     * @param values     引用字段值
     * @param currentKey 当前字段
     * @param index      表格行号
     */
    private void calcFormulaValue(ExpressionParameter parameter, String[] currentKey, Map<String, Object> values, int index) {
        try (EntityTraceSpan span = EntityTracer.create("TableFormulaBizRuleExecutor", "calcFormulaValue")) {
            span.addLocaleTag("var:", values);
            span.addTag("index:", index + "");
            Object val = NoCodeCalcExprParser.getExpressionValue(parameter, values);
            span.addLocaleTag("val:", val);
            IDataEntityProperty property = model.getProperty(currentKey[1]);
            if (property != null) {
                if (property instanceof NoCodeProp) {
                    NoCodeProp prop = (NoCodeProp) property;
                    Object value = prop.formatDefValue(val);
                    prop.setDBValue(model, currentKey[1], value, index);
                } else {
                    model.setValue(currentKey[1], val, index);
                }
            }
        } catch (Exception e) {
            try (EntityTraceSpan span = EntityTracer.create("TableFormulaBizRuleExecutor", "calcFormulaValue")) {
                span.throwException(e);
            }
        }
    }
}
