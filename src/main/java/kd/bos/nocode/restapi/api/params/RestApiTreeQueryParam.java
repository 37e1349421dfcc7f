/*
 * Adds a tree depth to the base param as an Integer that starts at 0 rather than null;
 * setTreeDeep(null) is still accepted.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.Map;

import kd.bos.nocode.restapi.api.model.RestApiRequest;

public class RestApiTreeQueryParam extends RestApiParam {
    private Integer treeDeep = 0;

    public RestApiTreeQueryParam(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    public Integer getTreeDeep() {
        return treeDeep;
    }

    public void setTreeDeep(Integer treeDeep) {
        this.treeDeep = treeDeep;
    }
}
