/*
 * Removes sub-entry rows by reusing RestApiAppendEntryRows with false passed as its constructor
 * flag.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Map;

import kd.bos.nocode.restapi.api.model.RestApiRequest;

/**
 * data 为 {id: 单据主键, 子单据体标识: 要删除的行主键列表}（一条或一组），见 BillDataHelper.changeEntryRows
 */
public class RestApiDeleteEntryRows extends RestApiAppendEntryRows {

    public RestApiDeleteEntryRows(RestApiRequest<Map<String, Object>> request) {
        super(request, false);
    }
}
