/*
 * Extracts comparison values for filter conditions on attachment sub-properties and picture
 * properties. Each public overload only fetches the raw value, from a DynamicObject or an
 * IDataModel, and hands it to a shared static helper, so both sources give the same results.
 * Attachment field names are dotted paths such as "att.fbasedataid.name": the first segment picks
 * the attachment collection, and the second and third segments form the key read from each entry.
 * Picture values are JSON arrays, and the name of the first element is returned.
 */
package kd.bos.nocode.internalapi.impl;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.PictureProp;
import kd.bos.nocode.ext.metadata.entity.filter.CompareType;
import kd.bos.nocode.ext.metadata.entity.filter.NoCodeFilterMetadata;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.internalapi.FilterValueService;
import kd.bos.nocode.utils.NcEntityTypeUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * 过滤条件取值处理
 */
public class FilterValueServiceImpl implements FilterValueService {

    /**
     * True only for a NoCodeRefBillProp whose result is a Long equal to 0; a boxed Integer 0 does
     * not match.
     */
    private static boolean isRefBillPropAndResultValueIsZero(Object result, IDataEntityProperty property) {
        return property instanceof NoCodeRefBillProp && result instanceof Long && (Long) result == 0L;
    }
    private static boolean isModelVariable(String fieldValue){
        return fieldValue.contains("${model");
    }

    @Override
    public Object getAttachmentPropValue(DynamicObject model, String fieldName, String compareTypeId) {
        // Only the first path segment names the stored collection, so "att.fbasedataid.name" reads
        // "att".
        String firstFieldName = fieldName.split("\\.")[0];
        MulBasedataDynamicObjectCollection attachmentValues = (MulBasedataDynamicObjectCollection) model.get(firstFieldName);
        return getAttachmentPropValue0(attachmentValues, fieldName, compareTypeId);
    }

    @Override
    public Object getAttachmentPropValue(IDataModel dataModel, String fieldName, String compareTypeId) {
        MulBasedataDynamicObjectCollection attachmentValues = (MulBasedataDynamicObjectCollection) dataModel.getValue(fieldName.split("\\.")[0]);
        return getAttachmentPropValue0(attachmentValues, fieldName, compareTypeId);
    }

    @Override
    public boolean isAttachmentSubProp(DynamicObjectType dt, String fieldValue) {
        // A name without a dot is never a sub-property, even when it names an attachment field.
        if(!fieldValue.contains(".")){
            return false;
        }
        IDataEntityProperty property = NcEntityTypeUtil.findProperty(dt, fieldValue.split("\\.")[0]);
        return property instanceof NoCodeAttachmentProp;
    }

    @Override
    public boolean isPictureProp(DynamicObjectType dt, String fieldValue) {
        IDataEntityProperty preProp = NcEntityTypeUtil.findProperty(dt, fieldValue);
        // isInstance is false for a null lookup, so an unknown field is not a picture.
        return PictureProp.class.isInstance(preProp);
    }

    @Override
    public Object getImagePropValue(IDataModel dataModel, String fieldName, String compareTypeId) {
        String imageStr = (String) dataModel.getValue(fieldName);
        return getImagePropValue0(imageStr);
    }

    @Override
    public Object getImagePropValue(DynamicObject model, String fieldName, String compareTypeId) {
        String imageStr = model.getString(fieldName);
        return getImagePropValue0(imageStr);
    }

    private static Object getImagePropValue0(String imageStr) {
        // Blank values give an empty string rather than null.
        if (StringUtils.isBlank(imageStr)) {
            return "";
        } else {
            List<Map<String, Object>> images = SerializationUtils.fromJsonStringToList(imageStr, Map.class);
            // Only the first image's name is compared; an empty array also gives an empty string.
            return CollectionUtils.isEmpty(images)?"":images.get(0).get("name");
        }
    }
    @Nullable
    private static Object getAttachmentPropValue0(MulBasedataDynamicObjectCollection attachmentValues, String fieldName, String compareTypeId) {
        CompareType compareTypeObj =  NoCodeFilterMetadata.get().getCompareTypeById(compareTypeId);


        if(CollectionUtils.isNotEmpty(attachmentValues)) {
            // 附件下钻，类型字段做包含/不包含比较时拼接全部值，否则取最早创建的一条
            if(fieldName.endsWith("type") &&( compareTypeObj.getOperate().equalsIgnoreCase("in") || compareTypeObj.getOperate().equalsIgnoreCase("ni"))) {
                return attachmentValues.stream().map(e -> (String) e.get(fieldName.split("\\.")[1] + "." + fieldName.split("\\.")[2])).collect(Collectors.joining(","));
            } else {
                // Otherwise the entries are sorted ascending by creation time and the value of the
                // earliest one is returned.
                List<DynamicObject> result = attachmentValues.stream().sorted(Comparator.comparing(e -> e.getDate("fbasedataid.createtime"))).collect(Collectors.toList());
                return result.get(0).get(fieldName.split("\\.")[1] + "." + fieldName.split("\\.")[2]);
            }
        }
        // A null or empty attachment collection yields null.
        return null;
    }
}
