/*
 * Reads Status out of the item into its own field and writes it back as a plain item entry.
 */
package kd.bos.nocode.ext.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.control.FieldAp;

/**
 * 零代码字段布局：Status 为字段状态（1 可编辑、2 锁定、3 隐藏，未设置时为 1）
 */
public class NoCodeFieldAp extends FieldAp {

    private String status = "1";

    public String getStatus() {
        return status;
    }

    @Override
    public void readItem(Map<String, Object> item) {
        super.readItem(item);
        // Status is removed from the custom properties so it is kept only in the field. A null or
        // empty value keeps the current status, which is 1 on a new instance.
        Object value = getCustomProperties().remove("Status");
        if (value != null && !"".equals(value.toString())) {
            status = value.toString();
        }
    }

    @Override
    public Map<String, Object> writeItem() {
        Map<String, Object> item = super.writeItem();
        item.put("Status", status);
        return item;
    }
}
