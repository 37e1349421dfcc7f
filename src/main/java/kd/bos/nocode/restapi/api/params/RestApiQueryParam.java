/*
 * Carries list-query options on top of the base request param: a form number, preselected ids, a
 * share id, an ordering text, page size and number, the set of selected fields, and a flag for
 * dynamic-object results. Every option is a plain field filled after construction, and nothing
 * here validates or combines them.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.nocode.restapi.api.model.RestApiRequest;

public class RestApiQueryParam extends RestApiParam {
    private String formNumber;
    private List<Object> selectedIds;
    private String shareId;
    private String order_by;
    /**
     * Primitive ints, so page size and page number read 0, not null, when never set.
     */
    private int page_size;
    private int page_no;
    /**
     * Null until set, so an unset selection and an empty one are distinct states.
     */
    private Set<String> select;
    /**
     * False unless set.
     */
    private boolean dyObjResult;

    public RestApiQueryParam(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public List<Object> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<Object> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public String getOrder_by() {
        return order_by;
    }

    public void setOrder_by(String order_by) {
        this.order_by = order_by;
    }

    public int getPage_size() {
        return page_size;
    }

    public void setPage_size(int page_size) {
        this.page_size = page_size;
    }

    public int getPage_no() {
        return page_no;
    }

    public void setPage_no(int page_no) {
        this.page_no = page_no;
    }

    public Set<String> getSelect() {
        return select;
    }

    public void setSelect(Set<String> select) {
        this.select = select;
    }

    public boolean isDyObjResult() {
        return dyObjResult;
    }

    public void setDyObjResult(boolean dyObjResult) {
        this.dyObjResult = dyObjResult;
    }
}
