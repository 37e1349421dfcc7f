/*
 * Base for aggregate formula functions over a numeric field of referenced records. call gathers
 * the entity id, field key and comma-separated primary keys, either from the varValMap of a
 * NoCodeBOSExpressionContext or from its own arguments, validates them and hands them to the
 * subclass's calc. With one plain argument under that context it instead parses the values locally
 * and calls the array form of calc. getData and getPkIds let subclasses query that field over the
 * chosen keys.
 */
package kd.bos.nocode.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.plugin.support.util.ObjectUtils;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.expression.NoCodeBOSExpressionContext;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AggregateFuncBase implements BOSUDFunction {
    private final static Log LOG = LogFactory.getLog(AggregateFuncBase.class);
    private final static String algoKey = "AggregateFunc";
    public final static String OPTION_PARAMS_USE_STR_FORMAT = "#useStrFormat";
    protected ExpressionContext expContext;

    /**
     * Null until call sees a #useStrFormat argument, compared ignoring case; then true.
     */
    private Boolean useStrFormat = null;
    
    public Object call(Object... objects) {
    	String billEntityId, propKey, mulRefBillValue;
    	
    	if(expContext instanceof NoCodeBOSExpressionContext) {
    		NoCodeBOSExpressionContext ctx=(NoCodeBOSExpressionContext) expContext;
    		// The map is used once a reference lookup has filled it, or when there is not exactly
    		// one argument; otherwise that argument holds the values themselves.
    		if(ctx.getVarValMap().containsKey("billEntityId") || (ObjectUtils.isEmpty(objects)|| objects.length != 1)) {
    			billEntityId=ctx.getVarValMap().get("billEntityId");
    			propKey= ctx.getVarValMap().get("propKey");
    			mulRefBillValue= ctx.getVarValMap().get("mulRefBillValue");
    		}else {
    			if (objects[0] == null)
    	            return calc(null);
    			// A single space counts as one item for count and display functions and as no
    			// values for the others.
    			if(" ".equals(objects[0])) {
    				if( this instanceof CountFunc || this instanceof DispFunc) {
    					return 1;
    				 }
    	            return calc(null);
    			}
    			String[] values = objects[0].toString().split(",");
    			 if( this instanceof CountFunc ||  this instanceof DispFunc) {
    				 return calc(values);
    			 }
    			 // Blank entries are skipped and the rest are parsed as BigDecimal, so "1.5,,2"
    			 // gives [1.5, 2]; with none left, calc gets null.
    			 List<BigDecimal> list = new ArrayList<>(10);
    		     for(int i=0; i<values.length; i++) {
    		         if(StringUtils.isNotBlank(values[i])) {
    		             list.add(new BigDecimal(values[i]));
    		         }
    		     }
    		     if (list.isEmpty()) {
    		            return calc(null);
    		        }
    		     return calc(list.toArray(new BigDecimal[0]));
    		}
    	}else {
    		// Needs the entity id and field key as non-empty strings, then at least one more
    		// argument.
    		if (ObjectUtils.isEmpty(objects) || objects.length < 3 || ObjectUtils.isEmpty(objects[0]) || ObjectUtils.isEmpty(objects[1])
                    || !(objects[0] instanceof String) || !(objects[1] instanceof String)) {
                throw new KDBizException(ResManager.loadKDString("公式错误","AggregateFuncBase_0","bos-nocode-core"));
            }
            billEntityId = (String) objects[0];
            propKey = (String) objects[1];

            StringBuilder sb = new StringBuilder();
            // Other non-null arguments form the key list, so ("b", "amt", "101", "#useStrFormat",
            // "102") gives "101,102" and sets useStrFormat.
            for(int i = 2; i < objects.length; ++i) {
                if(objects[i] != null) {
                    if(OPTION_PARAMS_USE_STR_FORMAT.equalsIgnoreCase(objects[i].toString())) {
                        useStrFormat = true;
                    }
                    else {
                        if(sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(objects[i].toString());
                    }
                }
            }
            mulRefBillValue = sb.toString();
    		
    	}
        
        
        if (StringUtils.isEmpty(billEntityId) || StringUtils.isEmpty(propKey)) {
            LOG.debug("函数传参有误：参数值不对");
            throw new KDBizException(ResManager.loadKDString("公式错误","AggregateFuncBase_0","bos-nocode-core"));
        }
        // The quoted literal "test" as entity id returns 0 before the field is checked.
        if(Objects.equals(billEntityId,"\"test\"")) {
            return 0;
        }
        String propKeyArgError = checkPropKey(billEntityId, propKey);
        if (StringUtils.isNotBlank(propKeyArgError)) {
            throw new KDBizException(propKeyArgError);
        }

        // An empty key list, "0" or this fixed quoted literal skip the query and take the
        // overridable empty result.
        if (StringUtils.isEmpty(mulRefBillValue) || "0".equalsIgnoreCase(mulRefBillValue)||"\"1657103146553574400\"".equalsIgnoreCase(mulRefBillValue)) {
            return getValueWhenMulRefBillValueIsEmpty();
        }
        return calc(billEntityId, propKey, mulRefBillValue);
    }


    protected Object getValueWhenMulRefBillValueIsEmpty(){
        return 0;
    }
    /**
     * 检查函数的字段参数是否正确
     */
    protected String checkPropKey(String billEntityId, String propKey) {
        // Returns the first problem as a localized message, or null when the entity exists and the
        // field is a DecimalProp; call throws any message.
        MainEntityType dt = NcEntityTypeUtil.getDataEntityType(billEntityId);
        if (dt == null) {
            return ResManager.loadKDString("函数引用的表单不存在，确认是否已删除","AggregateFuncBase_1","bos-nocode-core");
        }
        IDataEntityProperty property = dt.findProperty(propKey);
        if (property == null) {
            return ResManager.loadKDString("函数引用的属性不存在，确认是否已删除","AggregateFuncBase_2","bos-nocode-core");
        }
        if (!(property instanceof DecimalProp)) {
            return ResManager.loadKDString("函数引用的字段为非数值字段，不能运算","AggregateFuncBase_3","bos-nocode-core");
        }
        return null;
    }

    protected DataSet getData(String billEntityId, String propKey, String mulRefBillValue) {
        String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(billEntityId);
        MainEntityType dt = NcEntityTypeUtil.getDataEntityType(billEntityId);
        
        List<Object> pkIds = getPkIds(mulRefBillValue, dt);
        // Selects only propKey from rows whose id is among the converted keys.
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", pkIds)};

        return QueryServiceHelper.queryDataSet(algoKey, entityNumber, propKey, filters, null);
    }

    protected List<Object> getPkIds(String mulRefBillValue ,MainEntityType dt){
        String[] split = mulRefBillValue.split(",");
        // A string such as "," splits into no pieces and gives null; each piece is otherwise
        // converted to the entity's primary key type.
        if (split.length < 1) {
            return null;
        }
        List<Object> pkids = new ArrayList<>(split.length);
        for (String s : split) {
        	pkids.add(NcEntityTypeUtil.convertPKValueType(dt, s));
        }
        return pkids;
    }

    /**
     * Called by call only after the inputs pass validation and the key list is non-empty.
     */
    protected abstract Object calc(String billEntityId, String propKey, String mulRefBillValue);

    /**
     * Receives strings for count and display functions, BigDecimal values for the others, or null
     * when there are none.
     */
    protected abstract Object calc(Object[] objects);

    public Boolean getUseStrFormat() {
        return useStrFormat;
    }
}
