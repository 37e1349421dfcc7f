package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's QingData: a page of analysis rows, each a list of column values. */
public class QingData {
    private List<List<Object>> rows = new ArrayList<>();

    public List<List<Object>> getRows() {
        return rows;
    }

    public void setRows(List<List<Object>> rows) {
        this.rows = rows;
    }
}
