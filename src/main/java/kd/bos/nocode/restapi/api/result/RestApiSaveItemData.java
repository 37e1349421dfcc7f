/*
 * Records the outcome of saving one incoming record: the stored id and number, its position in the
 * request, a success flag and per-row errors. billStatus starts false, so an item counts as failed
 * until something sets it true. BillDataHelper.changeEntryRows fills one item per record, and
 * saveResult turns the failed items into a message.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * 保存一条数据的结果：成功时的 id 与编码，失败时的行错误
 */
public class RestApiSaveItemData {
    private String id;
    private String number;
    private int billIndex;
    private boolean billStatus;
    private List<RestApiSaveRowErrorData> errors = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public List<RestApiSaveRowErrorData> getErrors() {
        return errors;
    }

    /** 记为失败，异常信息（无信息时为异常类名）作为单据头的错误 */
    public void addError(Throwable e) {
        // Clears success even if it was set earlier, so any call here leaves the item failed.
        billStatus = false;
        RestApiSaveRowErrorData row = new RestApiSaveRowErrorData();
        // Falls back to the simple class name, e.g. a NullPointerException without a message gives
        // "NullPointerException".
        String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        // The new row keeps the default rowIndex -1, the header, and each call appends a separate
        // row instead of merging into an existing one.
        row.setRowMsg(new HashSet<>(Collections.singleton(msg)));
        errors.add(row);
    }
}
