/*
 * Holds the outcome for one bill: its id, kept as Object so any key type fits, its number, its
 * position, a success flag that starts false, and plain-text errors. The error list starts empty
 * and has no setter, so callers add messages through getErrors.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条单据的操作结果；billIndex 从 1 起，0 表示不对应某条单据
 */
public class RestBaseFilterItemData {
    private Object id;
    private String number;
    private int billIndex;
    private boolean billStatus;
    private List<String> errors = new ArrayList<>();

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getBillIndex() {
        return billIndex;
    }

    public void setBillIndex(int billIndex) {
        this.billIndex = billIndex;
    }

    public boolean isBillStatus() {
        return billStatus;
    }

    public void setBillStatus(boolean billStatus) {
        this.billStatus = billStatus;
    }

    public List<String> getErrors() {
        return errors;
    }
}
