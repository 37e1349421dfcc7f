package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

/** Stand-in for the platform's FieldAp: the layout item of a field; FieldId names the entity field it shows. */
public class FieldAp extends ControlAp<FieldAp> {
    private String fieldId;
    private Field<?> field;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    @Override
    public void readItem(Map<String, Object> item) {
        super.readItem(item);
        fieldId = str(getCustomProperties().remove("FieldId"));
    }

    @Override
    public Map<String, Object> writeItem() {
        Map<String, Object> item = super.writeItem();
        if (fieldId != null) {
            item.put("FieldId", fieldId);
        }
        return item;
    }
}
