/*
 * Attachment field whose formula value is the comma-joined list of attachment names, ordered by
 * each attachment's createtime. Its default-value formatting drops single records.
 */
package kd.bos.nocode.ext.property;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MulBasedataProp;

/**
 * 附件字段：每个附件一行，附件信息在 fbasedataid（name、type、size、createtime）
 */
public class NoCodeAttachmentProp extends MulBasedataProp implements NoCodeProp {

    /**
     * The attachment names in upload order, comma-joined; null without attachments.
     */
    @Override
    public Object getDBValue(Object value, IDataEntityProperty sourceProp) {
        // A non-collection value or an empty collection gives null rather than an empty string.
        if (!(value instanceof DynamicObjectCollection) || ((DynamicObjectCollection) value).isEmpty()) {
            return null;
        }
        // Rows are ordered by sortAttachment. A row with no fbasedataid contributes an empty name,
        // so attachments "a.png" and one without info give "a.png,".
        return NoCodeProp.sortAttachment((DynamicObjectCollection) value).stream()
                .map(e -> e.getDynamicObject("fbasedataid")).map(e -> e == null ? "" : String.valueOf(e.get("name")))
                .collect(Collectors.joining(","));
    }

    /**
     * A single record gives null, where the default would return its pk. Any other value passes
     * unchanged.
     */
    @Override
    public Object formatDefValue(Object value) {
        return value instanceof DynamicObject ? null : value;
    }
}
