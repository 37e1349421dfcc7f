/*
 * Keeps the attachment table name as the custom property TableName, written and read through the
 * element's custom properties map.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * 附件字段：附件记录保存在自己的表（TableName）中。
 */
public class NoCodeAttachmentUploadField extends Field<NoCodeAttachmentUploadField> {

    public String getTableName() {
        return str(getCustomProperties().get("TableName"));
    }

    public void setTableName(String tableName) {
        getCustomProperties().put("TableName", tableName);
    }
}
