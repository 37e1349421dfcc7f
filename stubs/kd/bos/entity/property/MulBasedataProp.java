package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/** Stand-in for the platform's MulBasedataProp: a multi-select reference, rows with "fbasedataid" / "fbasedataid_id". */
public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;

    public MulBasedataProp() {
        setMulBasedata(true);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
