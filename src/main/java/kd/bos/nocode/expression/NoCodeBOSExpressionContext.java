/*
 * Resolves formula variables for no-code forms, turning a field key or a dotted "reference.field"
 * key into a value the expression engine can use. tryGetValue formats reference, multi-reference,
 * text-area and date values itself and reads through reference or reference-table fields for
 * dotted keys. Reference lookups also record billEntityId, propKey and mulRefBillValue in
 * varValMap, which AggregateFuncBase.call reads when its context is this class. Other keys go to
 * the row data model's own lookup, after which array values are flattened to comma-separated text.
 */
package kd.bos.nocode.expression;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.metadata.IDateFormatSupport;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.NcEntityTypeUtil;

import org.apache.commons.lang3.ArrayUtils;

public class NoCodeBOSExpressionContext extends BOSExpressionContext {
   
    /**
     * Holds the entity id, field key and comma-separated primary keys from reference lookups; this
     * class only adds or overwrites entries.
     */
    Map<String,String> varValMap=new HashMap<>();
    
    public Map<String, String> getVarValMap() {
		return varValMap;
	}

	public NoCodeBOSExpressionContext(RowDataModel rowDataModel) {
        super(rowDataModel);
    }
    
    /**
     * Returns true when a branch below sets the value itself, otherwise the row model's flag; the
     * value comes back through the OutValue holder.
     */
    public Boolean tryGetValue(String key, OutValue<Object> value) {
    	MainEntityType mainEntityType = this.getRowDataModel().getMainEntityType();
    	boolean flag=true;
		DynamicProperty property = mainEntityType.getProperty(key);
		// A dotted key that is not itself a property is read as "reference.field", where the part
		// before the dot names a field on this form.
		if (property == null&&key.contains(".")) {
			String[] fields = key.split("\\.");
			IDataEntityProperty prop=NcEntityTypeUtil.findProperty(mainEntityType, fields[0]);
			if(prop instanceof INoCodeRefBillProp){
				INoCodeRefBillProp refBillProp = ((INoCodeRefBillProp) mainEntityType.getProperty(fields[0]));
				// Multi-reference fields give their stored value as is, single reference fields
				// give the referenced object's primary key.
				Object sPks = "";
	            if (refBillProp instanceof NoCodeMulRefBillProp) {
	                sPks = this.getRowDataModel().getValue(fields[0]);
	            }else if(refBillProp instanceof RefBillProp) {
	            	sPks=this.getRowDataModel().getValue(fields[0])==null?null:((DynamicObject)this.getRowDataModel().getValue(fields[0])).getPkValue();
	            }
	            // No referenced keys: the value is an empty string and mulRefBillValue is recorded
	            // empty, which AggregateFuncBase treats as the empty case.
	            if(StringUtils.isBlank(sPks)) {
	            	value.set("");
	            	varValMap.put("mulRefBillValue", "");
	            	varValMap.put("propKey", fields[1]);
		            varValMap.put("billEntityId",refBillProp.getBillEntityId());
	            	return true;
	            }
	            assert fields.length > 1;
				 if(refBillProp != null && fields != null && sPks != null && fields.length > 1) {
			            // Joins the fields[1] values of the loaded objects with commas, so two
			            // rows holding 5 and 7 give "5,7" once the trailing comma is cut below.
			            DynamicObject[] refDynObjs = refBillProp.loadRefBillObjects(sPks.toString(),fields[1]);
			            StringBuilder res = new StringBuilder();
			            for (DynamicObject refDynObj : refDynObjs) {
			                res.append(NcEntityTypeUtil.getOriginalValue(refDynObj.get(fields[1]))).append(",");
			            }
			            if (res.length() > 0) {
			                res = new StringBuilder(res.substring(0, res.length() - 1));
			            }
			            varValMap.put("mulRefBillValue", sPks.toString());
			            varValMap.put("propKey", fields[1]);
			            varValMap.put("billEntityId",refBillProp.getBillEntityId());
			            value.set(res.toString());
			            return true;
			        }else {
			        	throw new RestApiException("illegal args");
			        }
			}
			// Reference-table fields join the primary keys of their rows; the target entity comes
			// from the reference field named by getRefBillKey.
			if(prop instanceof NoCodeRefBillTableProp) {
				 NoCodeRefBillTableProp table = (NoCodeRefBillTableProp) prop;
			     DynamicObjectCollection rows = (DynamicObjectCollection)this.getRowDataModel().getModel().getValue(table.getName());
			     List<String> pks = rows.stream()
							    .map(DataEntityBase::getPkValue)
							    .map(String::valueOf)
							    .collect(Collectors.toList());
			   value.set(String.join(",", pks));
			   varValMap.put("mulRefBillValue",  String.join(",", pks));
	           INoCodeRefBillProp bill = (INoCodeRefBillProp) this.getRowDataModel().getModel().getProperty(table.getRefBillKey());
	           // Keeps only the part before the last underscore, so "amount_x" records propKey
	           // "amount".
	           varValMap.put("propKey", fields[1].substring(0,fields[1].lastIndexOf("_")));
	           varValMap.put("billEntityId", bill.getBillEntityId());
			}
		}else {
			if (property instanceof NoCodeRefBillProp) {
				// The referenced object's primary key as text, or an empty string when nothing is
				// referenced.
				Object sPks =  (this.getRowDataModel().getValue(key) == null?"":((DynamicObject)this.getRowDataModel().getValue(key)).getPkValue());
				value.set(Objects.isNull(sPks)?"":sPks.toString());
				return true;
			}
			if (property instanceof NoCodeMulRefBillProp) {
				Object sPks = this.getRowDataModel().getValue(key) == null?"":(this.getRowDataModel().getValue(key));
				value.set(sPks);
				return true;
			}
			if (property instanceof TextAreaProp) {
				String text = (String) this.getRowDataModel().getValue(key);
				// Line breaks are removed, so "a\r\nb" becomes "ab".
				value.set(org.apache.commons.lang3.StringUtils.isBlank(text)?"":text.replace("\r\n","").replace("\n",""));
				return true;
			}
			if (property instanceof IDateFormatSupport) {
				Date date = (Date) this.getRowDataModel().getValue(key);
				value.set(((IDateFormatSupport) property).getFormattedValue(date));
				return true;
			}
		}
		// Reached by keys not handled above, including reference-table keys, whose branch does not
		// return.
		flag = this.getRowDataModel().tryGetValue(key, value);
		// An attachment field with no files yields null instead of an empty collection.
		if(property instanceof NoCodeAttachmentProp) {
			MulBasedataDynamicObjectCollection cols=(MulBasedataDynamicObjectCollection)value.get();
			if(cols.size()==0) {
				value.set(null);
			}
		}
		// 数组值转为逗号分隔的字符串
		if (value.get() instanceof Object[]) {
			Object[] arrayValue = (Object[]) value.get();
			if (ArrayUtils.isEmpty(arrayValue)) {
				value.set(null);
			} else {
				// Null elements are skipped, so {1, null, 2} becomes "1,2".
				String valueStr = Arrays.stream(arrayValue).filter(Objects::nonNull).map(String::valueOf)
						.collect(Collectors.joining(","));
				value.set(valueStr);
			}
		}
		return flag;
    }
}
