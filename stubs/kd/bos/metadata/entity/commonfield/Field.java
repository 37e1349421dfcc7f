package kd.bos.metadata.entity.commonfield;

import java.util.Map;

import kd.bos.metadata.entity.EntityItem;

/** Stand-in for the platform's Field: a field of an entity; FieldName is its column. */
public class Field<T> extends EntityItem<T> {
    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public void readItem(Map<String, Object> item) {
        super.readItem(item);
        fieldName = str(getCustomProperties().remove("FieldName"));
    }

    @Override
    public Map<String, Object> writeItem() {
        Map<String, Object> item = super.writeItem();
        if (fieldName != null) {
            item.put("FieldName", fieldName);
        }
        return item;
    }
}
