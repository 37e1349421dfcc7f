package kd.bos.nocode.ext.property;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.nocode.metadata.IDateFormatSupport;
import kd.bos.nocode.metadata.IDecimalFormatSupport;

/**
 * 无代码字段属性：公式取值、默认值格式化和赋值
 */
public interface NoCodeProp {

    /**
     * The value a formula sees for this field's model value.
     */
    default Object getDBValue(Object value, IDataEntityProperty sourceProp) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * A raw value (formula result, queried value) turned into what the field stores.
     */
    default Object formatDefValue(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    default void setDBValue(IDataModel model, String key, Object value) {
        model.setValue(key, value);
    }

    default void setDBValue(IDataModel model, String key, Object value, int rowIndex) {
        model.setValue(key, value, rowIndex);
    }

    /**
     * Attachments in upload order, earliest first.
     */
    static List<DynamicObject> sortAttachment(DynamicObjectCollection attachments) {
        return attachments.stream().sorted(Comparator.comparing(
                (DynamicObject e) -> e.getDynamicObject("fbasedataid") == null ? null : e.getDynamicObject("fbasedataid").getDate("createtime"),
                Comparator.nullsLast(Comparator.<Date>naturalOrder()))).collect(Collectors.toList());
    }

    /**
     * A field of a record as shown: a reference gives its key, a multi-value gives its keys joined
     * by commas, dates and numbers are formatted by the source property.
     */
    static Object getDisplayValue(DynamicObject obj, String key, IDataEntityProperty sourceProp) {
        if (obj == null || (key.indexOf('.') == -1 && obj.getDynamicObjectType().getProperty(key) == null)) {
            return null;
        }
        Object value = obj.get(key);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            return rows.isEmpty() ? null : rows.stream().map(r -> r.get("fbasedataid") instanceof DynamicObject
                    ? ((DynamicObject) r.get("fbasedataid")).getPkValue() : r.getPkValue()).map(String::valueOf).collect(Collectors.joining(","));
        }
        if (sourceProp instanceof IDateFormatSupport) {
            return ((IDateFormatSupport) sourceProp).getFormattedValue(value);
        }
        if (sourceProp instanceof IDecimalFormatSupport) {
            return ((IDecimalFormatSupport) sourceProp).getFormattedValue(value);
        }
        return value;
    }
}
