/*
 * Computes a display value for records named by a multi-reference input. The input becomes primary
 * keys through getPkIds, and the referenced entity is queried for the single property propKey with
 * an "id in" filter. On the notify path, chosen by the context type or by getUseStrFormat, full
 * objects are loaded and one string is returned, either comma-joined or a JSON array. Every other
 * path queries flat rows, applies gender, date or combo formatting, and returns a scalar or a
 * list. expContext is the shared state, and the private flag readers fall back to defaults for any
 * context that is not the no-code adapter.
 */
package kd.bos.nocode.func;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.nocode.constant.Gender;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.express.NoCodeExpCtx;
import kd.bos.nocode.expression.NoCodeExpressionContextAdapterEx;
import kd.bos.nocode.metadata.IDateFormatSupport;
import kd.bos.nocode.property.INoCodeComboProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.URLCodecUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.jetbrains.annotations.NotNull;

public class DispFunc extends AggregateFuncBase{

    /**
     * Leaves expContext unset; a null context fails every instanceof check below, so the function
     * then behaves as in the default context with all flags false.
     */
    public DispFunc(){}

    public DispFunc(ExpressionContext expContext){
        this.expContext = expContext;
    }


    /**
     * Returns a fresh instance bound to the given context instead of rebinding this one, so the
     * context-derived flags belong to that instance.
     */
    public BOSUDFunction getInstance(ExpressionContext expContext) {
        return new DispFunc(expContext);
    }

    public ExpressionContext getExpContext() {
        return expContext;
    }

    public void setExpContext(ExpressionContext expContext) {
        this.expContext = expContext;
    }

    @Override
    public String getName() {
        return AggregateFuncEnum.disp.getCode();
    }


    @Override
    protected Object calc(String billEntityId, String propKey, String mulRefBillValue) {
        // Blank input returns null before any metadata is resolved.
        if(StringUtils.isBlank(mulRefBillValue)){
            return null;
        }
        // entityNumber names the entity to query; dt is used only to parse the keys, and an
        // unknown entity yields null.
        String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(billEntityId);
        MainEntityType dt = NcEntityTypeUtil.getDataEntityTypeNotThrowException(billEntityId);
        if(dt == null){
            return null;
        }
        List<Object> pkIds = getPkIds(mulRefBillValue, dt);
        // No parsable keys means nothing to look up, so the result is null.
        if(pkIds == null){
            return null;
        }
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", pkIds)};

        WfConsts.ExpressionCtxType expressionCtxType = getExpressionCtxType();
        // A true string-format flag forces the notify path even when the context type is DEFAULT
        // or any other value.
        if (getUseStrFormat() != null && getUseStrFormat()){
            expressionCtxType = WfConsts.ExpressionCtxType.NOTIFY;
        }
        // 指定查询字段
        Set<String> selectSet = Sets.newHashSet(propKey);
        // The notify path loads DynamicObjects and hands them to PropertyHandleUtil, which turns
        // each record into a map that is then read with propKey.
        if (expressionCtxType == WfConsts.ExpressionCtxType.NOTIFY){
            // 消息模板使用单据编号字段，需要根据customJson的信息去取单据编号属性
            DynamicObject[] data = BusinessDataServiceHelper.load(entityNumber, propKey, filters, null);
            if(data == null || data.length == 0){
                return null;
            }
            // With the custom JSON flag the result is a JSON array string with one entry per
            // record; otherwise it is a comma-joined string that skips null values.
            if(isCustomJson()){
                List<Map<String, Object>> formatList = PropertyHandleUtil.formatCustomJsonMap(entityNumber, "$", data, selectSet);
                return getCustomJsonMultiValue(propKey, entityNumber, formatList);
            }
            List<Map<String, Object>> formatList = PropertyHandleUtil.toMapListRoot2RefBill(entityNumber, "$", data, selectSet);
            return getNotifyMultiValue(propKey, entityNumber, formatList);
        }
        // The default path uses flat query rows; an empty result returns null before any
        // formatting.
        DynamicObjectCollection data = QueryServiceHelper.query(entityNumber, propKey, filters, null);
        if (data == null || data.isEmpty()) {
            return null;
        }
        // The property's metadata type decides which formatting branch below runs.
        IDataEntityProperty property = NcEntityTypeUtil.findProperty(EntityMetadataCache.getDataEntityType(entityNumber), propKey);
        List<Map<String, Object>> formatList = PropertyHandleUtil.toMapListRoot(entityNumber, "$", data.toArray(new DynamicObject[0]), selectSet);

        // The select set holds only propKey, so this branch runs only when the requested
        // property is "gender" on bos_user. Only one of these branches applies, and gender takes
        // precedence.
        if(entityNumber.equalsIgnoreCase("bos_user") && selectSet.contains("gender")){
            // 基础资料用户性别特殊处理
            formatList.forEach(e -> e.put("gender", Gender.find(e.get("gender")).getEncodeName()));
        }else if(property instanceof IDateFormatSupport && isDateFormat()){
            // 日期类型格式化
            formatList.forEach( e -> e.put(propKey, ((IDateFormatSupport) property).getFormattedValue(e.get(propKey))));

        }else if(property instanceof INoCodeComboProp){
            // 进行解码 & 格式化操作
            IDataEntityProperty assignmentProperty = this.getAssignmentProperty();
            //对下拉框类型的字段做编码还原
            if(assignmentProperty != null && !(assignmentProperty instanceof INoCodeComboProp)){
                // Decoding runs only when the assignment target is a known non-combo property; a
                // combo-to-combo assignment, or no target at all, keeps the stored encoded value.
                formatList.forEach(e -> {
                    // 避免值为null的情况
                    if(e.get(propKey) != null){
                        e.put(propKey,  URLCodecUtils.decode(e.get(propKey)));
                    }
                });
            }
        }
        if(formatList.size() == 0){
            return null;
        }
        // One row gives the bare value; three rows give a list of three values, with nulls kept in
        // place.
        if(formatList.size() == 1){
            return formatList.get(0).get(propKey);
        }else{
            return formatList.stream().map(f -> f.get(propKey)).collect(Collectors.toList());
        }
    }

    @NotNull
    private String getCustomJsonMultiValue(String propKey, String entityNumber, List<Map<String, Object>> formatList) {
        List<String> values = new ArrayList<>(formatList.size());
        for (Map<String, Object> stringObjectMap : formatList) {
            String value = Optional.ofNullable(getNotifyValue(propKey, stringObjectMap, entityNumber))
                    .map(Object::toString)
                    .orElse("");
            values.add(value);
        }
        return SerializationUtils.toJsonString(values);
    }

    @NotNull
    private String getNotifyMultiValue(String propKey, String entityNumber, List<Map<String, Object>> formatList) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> stringObjectMap : formatList) {
            Object val = getNotifyValue(propKey, stringObjectMap, entityNumber);
            if (val == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(val);
        }
        return sb.toString();
    }

    /**
     * 消息通知中使用的单据编号
     * 如果是条件设置，且字段是引用单据类型，需要取id字段
     */
    private Object getNotifyValue(String propKey, Map<String, Object> stringObjectMap, String entityNumber) {
        // In condition mode a reference-bill property is read through its id key rather than its
        // display value.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
        Object o = stringObjectMap.get(propKey);
        if(this.isCondition() && NcEntityTypeUtil.findProperty(dt, propKey) instanceof INoCodeRefBillProp){
            o = stringObjectMap.get(appendId(propKey));
        }
        return o;
    }

    private String appendId(String propKey){
        // Adds ".id" unless the key already ends in ".id" or "_id": "customer" becomes
        // "customer.id", while "customer_id" stays as is.
        return propKey.endsWith(".id")||propKey.endsWith("_id") ? propKey:(propKey + ".id");
    }

    @Override
    protected Object getValueWhenMulRefBillValueIsEmpty() {
        // Returns an empty string, not null, from this hook.
        return "";
    }

    @Override
    protected String checkPropKey(String billEntityId, String propKey) {
        return null;
    }

    private WfConsts.ExpressionCtxType getExpressionCtxType(){
        // Only the no-code adapter carries a context type; any other context, including null, is
        // treated as DEFAULT.
        if(getExpContext() instanceof NoCodeExpressionContextAdapterEx){
            return ((NoCodeExpressionContextAdapterEx) getExpContext()).getCtxType();
        }
        return WfConsts.ExpressionCtxType.DEFAULT;
    }

    private IDataEntityProperty getAssignmentProperty(){
        if(getExpContext() instanceof NoCodeExpressionContextAdapterEx){
            // Reads the "_assignmentProperty" custom parameter; gives null when the context is not
            // the no-code adapter.
            return ((IDataEntityProperty)((NoCodeExpressionContextAdapterEx)getExpContext()).getNcCtx().getCustomParam().get("_assignmentProperty"));
        }
        return null;
    }

    private boolean isDateFormat(){
        if(getExpContext() instanceof NoCodeExpressionContextAdapterEx){
            NoCodeExpCtx ncCtx = ((NoCodeExpressionContextAdapterEx) getExpContext()).getNcCtx();
            // A missing nc context, a missing parameter map or a missing "isFormatDate" entry each
            // collapse to false.
            return Optional.ofNullable(ncCtx)
                    .map(NoCodeExpCtx::getCustomParam)
                    .map(e -> (Boolean)e.get("isFormatDate"))
                    .orElse(false);
        }
        return false;
    }

    private boolean isCondition(){
        if(getExpContext() instanceof NoCodeExpressionContextAdapterEx){
            NoCodeExpCtx ncCtx = ((NoCodeExpressionContextAdapterEx) getExpContext()).getNcCtx();
            // Same fallback as isDateFormat, reading the "condition" parameter.
            return Optional.ofNullable(ncCtx)
                    .map(NoCodeExpCtx::getCustomParam)
                    .map(e -> (Boolean)e.get("condition"))
                    .orElse(false);
        }
        return false;
    }

    private boolean isCustomJson(){
        if(getExpContext() instanceof NoCodeExpressionContextAdapterEx){
            NoCodeExpCtx ncCtx = ((NoCodeExpressionContextAdapterEx) getExpContext()).getNcCtx();
            // Same fallback, reading "parseCustomJsonVariable", which selects the JSON array
            // output on the notify path.
            return Optional.ofNullable(ncCtx)
                    .map(NoCodeExpCtx::getCustomParam)
                    .map(e -> (Boolean)e.get("parseCustomJsonVariable"))
                    .orElse(false);
        }
        return false;
    }

    @Override
    public Object calc(Object[] params) {
        // This overload only counts its arguments: null gives 0 and three arguments give 3.
        if(params == null){
            return 0;
        }
        return params.length;
    }



}
