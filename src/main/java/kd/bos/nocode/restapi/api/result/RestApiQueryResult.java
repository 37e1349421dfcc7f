/*
 * Holds one page of a list query: row maps, the total across all pages as a long, and the page
 * number and size as ints.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 列表查询的一页：行、总数与分页
 */
public class RestApiQueryResult {
    /**
     * Starts as an empty list, so a result on which setRows is never called still gives an empty
     * page rather than null.
     */
    private List<Map<String, Object>> rows = new ArrayList<>();
    private long totalCount;
    private int pageNo;
    private int pageSize;

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
