/*
 * Reads a referenced table's settings from the entity's custom properties under fixed keys. Only
 * SourceForm can also be written here.
 */
package kd.bos.nocode.ext.metadata.entity;

import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;

/**
 * 关联表格：以另一张表单（BillEntityIdEx）的记录作为表格行。SourceForm 为 "1" 时是内链表单（只为此表格而建），
 * "2" 时是外链表单（独立的表单，带菜单）；Inner2Outer 表示本次保存把内链转为外链。
 */
public class NoCodeRefBillTable extends Entity<NoCodeRefBillTable, EntityItem<?>> {
    private static final String SOURCE_FORM = "SourceForm";
    private static final String SHOW_TYPE = "ShowType";
    private static final String BILL_ENTITY_ID = "BillEntityIdEx";
    private static final String INNER_2_OUTER = "Inner2Outer";
    private static final String APP_ID = "AppId";

    public String getSourceForm() {
        return str(getCustomProperties().get(SOURCE_FORM));
    }

    public void setSourceForm(String sourceForm) {
        getCustomProperties().put(SOURCE_FORM, sourceForm);
    }

    public String getShowType() {
        return str(getCustomProperties().get(SHOW_TYPE));
    }

    public String getBillEntityIdEx() {
        return str(getCustomProperties().get(BILL_ENTITY_ID));
    }

    public boolean isInner2Outer() {
        // Inner2Outer counts as true only when its text is true, ignoring case; any other value,
        // or none, gives false.
        return Boolean.parseBoolean(str(getCustomProperties().get(INNER_2_OUTER)));
    }

    public String getAppId() {
        return str(getCustomProperties().get(APP_ID));
    }
}
