package kd.bos.nocode.ext.property;

import kd.bos.entity.property.EntryProp;

/**
 * 关联表单表格：表格行为关联字段（RefBillKey）所引用的记录
 */
public class NoCodeRefBillTableProp extends EntryProp {

    public String getRefBillKey() {
        return (String) getCustomProperty("RefBillKey");
    }

    /**
     * 0 for a single reference, 1 for a multi reference.
     */
    public int getMulti() {
        Object multi = getCustomProperty("Multi");
        return multi == null ? 0 : Integer.parseInt(multi.toString());
    }

    /**
     * "1" when the rows are copied into this form, "2" when they stay in the referenced form.
     */
    public String getSourceForm() {
        return (String) getCustomProperty("SourceForm");
    }

    public String getBillEntityIdEx() {
        return (String) getCustomProperty("BillEntityIdEx");
    }

    public boolean canShowNewBtn() {
        return !Boolean.FALSE.toString().equals(String.valueOf(getCustomProperty("ShowNewBtn")));
    }

    public boolean canShowSelectBtn() {
        return !Boolean.FALSE.toString().equals(String.valueOf(getCustomProperty("ShowSelectBtn")));
    }
}
