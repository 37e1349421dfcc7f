/*
 * Holds the root rows of a tree query as maps; the list starts empty, so an untouched result means
 * no roots rather than null.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 树形查询结果：根节点列表，子节点在各节点的 children 中
 */
public class RestApiTreeQueryResult {
    private List<Map<String, Object>> rows = new ArrayList<>();

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }
}
