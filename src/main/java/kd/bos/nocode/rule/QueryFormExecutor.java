/*
 * Applies a form rule's query result to the current data model. execute asks the
 * NoCodeDefValueCalculatorService to evaluate the rule's precondition against the first
 * raise-event source and the model, then writes each returned key/value pair into the model
 * property with the same key. Values are routed by property kind. Reference-bill fields and other
 * NoCode fields go through setDBValue, on the current row when the field sits in an entry.
 * Reference-bill tables either get rows copied in by copyRefTableData or have their reference
 * field set and their rows cleared. Anything else goes through model.setValue, and any exception
 * is logged and reported through a trace span.
 */
package kd.bos.nocode.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.form.control.NoCodeRefBillTableGrid;
import kd.bos.nocode.ext.property.NoCodeProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.mservice.NoCodeDefValueCalculatorService;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.utils.BlackFormUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QueryFormExecutor {

    private static final Log logger = LogFactory.getLog(QueryFormExecutor.class);

    /**
     * Supplies the precondition expression that execute evaluates.
     */
    private NoCodeBR br;

    private FormRuleExecuteContext executeContext;

    private IDataModel model;

    public QueryFormExecutor(NoCodeBR br, FormRuleExecuteContext executeContext) {
        this.br = br;
        this.executeContext = executeContext;
        // Every read and write in this class goes to this model, taken once from the context at
        // construction.
        this.model = executeContext.getModel();
    }

    public void execute() {
        try(EntityTraceSpan span = EntityTracer.create("QueryFormExecutor", "execute")) {
            String expression = br.getPreCondition();
            NoCodeDefValueCalculatorService defValueCalculatorService = (NoCodeDefValueCalculatorService) ServiceFactory
                    .getService("NoCodeDefValueCalculatorService");
            span.addTag("expression", expression);
            // Only the first raise-event source is passed. An empty source list makes get(0)
            // throw, which ends up in the catch block below.
            Map<String, Object> resultMap = defValueCalculatorService.getQueryFormRecord(expression,
                    executeContext.getRaiseEventSources().get(0), model);
            logger.debug("resultMap is {}, expression = {}", SerializationUtils.toJsonString(resultMap), expression);
            // A null result means there is nothing to apply, so the model is left untouched.
            if (resultMap == null) {
                return;
            }
            span.addLocaleTag("resultMap", resultMap);
            for (Map.Entry<String, Object> entry : resultMap.entrySet()) {
                // Result keys with no matching property in the model are skipped silently.
                if (model.getProperty(entry.getKey()) != null) {
                    IDataEntityProperty property = model.getProperty(entry.getKey());
                    //关联业务对象
                    if (property instanceof NoCodeRefBillProp) {
                        // This branch runs before the general NoCodeProp branch, so reference-bill
                        // values reach setDBValue as returned, without formatDefValue.
                        NoCodeProp prop = (NoCodeProp) property;
                        if (property.getParent() instanceof EntryType) {
                            // Inside an entry the value goes only to the current row, and only
                            // when the entry has at least one row; for an empty entry the value is
                            // dropped.
                            if(model.getEntryRowCount(property.getParent().getName())>0) {
                                prop.setDBValue(model, entry.getKey(), entry.getValue(),
                                        model.getEntryCurrentRowIndex(property.getParent().getName()));
                            }
                        } else {
                            prop.setDBValue(model, entry.getKey(), entry.getValue());
                        }
                    } else if (property instanceof NoCodeProp) { //下拉框，文本，日期都与字符串值有关
                        NoCodeProp prop = (NoCodeProp) property;
                        if (property.getParent() instanceof EntryType) {
                            if(model.getEntryRowCount(property.getParent().getName())>0) {
                                // formatDefValue converts the raw result into the field's stored
                                // form before it is written.
                                Object value = prop.formatDefValue(entry.getValue());
                                prop.setDBValue(model, entry.getKey(), value,
                                        model.getEntryCurrentRowIndex(property.getParent().getName()));
                            }
                        } else {
                            Object value = prop.formatDefValue(entry.getValue());
                            prop.setDBValue(model, entry.getKey(), value);
                        }
                    } else if (property instanceof NoCodeRefBillTableProp) {
                        NoCodeRefBillTableProp p = (NoCodeRefBillTableProp) property;
                        String key = p.getRefBillKey();
                        Object pk = null;
                        // The result may be a whole record or a bare key; either way only the
                        // primary key is used from here on.
                        if (entry.getValue() instanceof DynamicObject){
                            DynamicObject dynamicObject = (DynamicObject) entry.getValue();
                            pk = dynamicObject.getPkValue();
                        } else{
                            pk = entry.getValue();
                        }
                        //需要拷贝数据的表格直接填充行，否则只设置关联单据的值
                        if (isCopyData(p)){
                            copyRefTableData(pk, key, p.getName());
                        } else {
                            // The key is written into the table's reference field, using
                            // setDBValue when that field is a NoCodeProp. The table's existing
                            // rows are then cleared, and updateEntryCache and updateView make the
                            // emptied table show on the form.
                            IDataEntityProperty refBillProp = model.getProperty(key);
                            if (refBillProp instanceof NoCodeProp) {
                                ((NoCodeProp) refBillProp).setDBValue(model, key, pk);
                            } else {
                                model.setValue(key, pk);
                            }
                            //清除表格已有的行
                            DynamicObjectCollection collection = model.getEntryEntity(p.getName());
                            collection.clear();
                            model.updateEntryCache(collection);
                            executeContext.getView().updateView(p.getName());
                        }
                    } else {
                        // Properties of any other kind take the raw value through the model
                        // directly.
                        model.setValue(entry.getKey(), entry.getValue());
                    }
                }
            }
        } catch (Exception ex) {
            // The first span is already closed when the catch block runs, so a new span is opened
            // to report the exception.
            logger.warn(ex);
            try (EntityTraceSpan span = EntityTracer.create("QueryFormExecutor", "execute")) {
                span.throwException(ex);
            }
        }
    }
    
    /**
     * Returns true only when the table's source form is "1"; every other case yields false.
     */
    private boolean isCopyData(NoCodeRefBillTableProp p){
        if ("1".equals(p.getSourceForm())){
            return true;
        }

        //宙斯创建出来的表单
        if (BlackFormUtil.isCosmicForm(p.getBillEntityIdEx())){
            return false;
        }
        return false;
    }
    
    /**
     * Clears the reference field and the table's rows, loads the records whose ids are listed in
     * pk through the reference field's bill entity type, and fills the grid with them. The
     * reference field must be both a NoCodeProp and an INoCodeRefBillProp, and the control must be
     * a NoCodeRefBillTableGrid, or a cast fails.
     */
    private void copyRefTableData(Object pk, String refBillKey, String tableKey) {
        IDataEntityProperty refBillProp = model.getProperty(refBillKey);
        ((NoCodeProp)refBillProp).setDBValue(model, refBillKey, null);
        //清除表格已有的行
        DynamicObjectCollection collection = model.getEntryEntity(tableKey);
        collection.clear();
        model.updateEntryCache(collection);
        //拷贝过来的表格
        NoCodeRefBillTableGrid grid = (NoCodeRefBillTableGrid)executeContext.getView().getControl(tableKey);
        List<String> fieldKeys = grid.getFieldKeys();
        List<DynamicObject> objs = new ArrayList<>();
        // pk must be non-null and every comma-separated part must parse as a long. For example
        // "101,102" gives the ids [101, 102], while "101,x" throws NumberFormatException to
        // execute's catch.
        String[] pkArray = pk.toString().split(",");
        List<Long> pkList = new ArrayList<>(10);
        INoCodeRefBillProp prop = (INoCodeRefBillProp) refBillProp;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(prop.getBillEntityId());
        for (int i = 0; i < pkArray.length; i++) {
            pkList.add(Long.parseLong(pkArray[i]));
        }
        // Loads the full records for those ids in a single call, using the entity type looked up
        // from the reference field's bill entity id.
        DynamicObject[] objArray = BusinessDataServiceHelper.load(pkList.toArray(new Object[] {}), entityType);
        Collections.addAll(objs, objArray);
        grid.fillTableData(collection, objs, fieldKeys, true, new DynamicObjectCollection());
        // Refreshes the table so the copied rows appear on the form.
        executeContext.getView().updateView(tableKey);
    }
}
