/*
 * Groups the messages for one row of a save in a set, so a repeated text is kept once.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.HashSet;
import java.util.Set;

/**
 * 保存时一行（rowIndex 从 0 起，-1 为单据头）的错误信息
 */
public class RestApiSaveRowErrorData {
    private int rowIndex = -1;
    private Set<String> rowMsg = new HashSet<>();

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Set<String> getRowMsg() {
        return rowMsg;
    }

    public void setRowMsg(Set<String> rowMsg) {
        this.rowMsg = rowMsg;
    }
}
