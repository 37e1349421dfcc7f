package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

/** Stand-in for the platform's RefBillProp: a reference to one bill of another form. */
public class RefBillProp extends DynamicComplexProperty {
    private String baseEntityId;

    /** Number of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
