package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for the platform's QingMeta: the columns (key, name, type) an analysis reads from a form. */
public class QingMeta {
    private List<Map<String, Object>> columns = new ArrayList<>();

    public List<Map<String, Object>> getColumns() {
        return columns;
    }

    public void setColumns(List<Map<String, Object>> columns) {
        this.columns = columns;
    }
}
