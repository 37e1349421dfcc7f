/*
 * Collects per-bill results in an initially empty list that callers append to through getResult.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.List;

public class RestBaseFilterResult {
    private List<RestBaseFilterItemData> result = new ArrayList<>();

    public List<RestBaseFilterItemData> getResult() {
        return result;
    }
}
