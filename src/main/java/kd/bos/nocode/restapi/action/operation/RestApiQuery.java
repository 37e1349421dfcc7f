/*
 * Serves list queries. The constructor reads page_no and page_size from the query string, checks
 * them and stores them. invoke then builds a RestApiQueryParam from the request plus those paging
 * values, sort order, selected fields, share id and result style, and dispatches it to the service
 * named QueryRestApiService through DispatchApiServiceHelper. Because paging is checked at
 * construction, a bad page number or size fails before invoke runs. invoke also writes a
 * fromListSchema flag into the query-string map reached through the param's request.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.DataUtil;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;

/**
 * 列表查询
 */
public class RestApiQuery extends AbstractEntryRestApiOperation<RestApiQueryResult> {
    //每页行数
    private int pageSize;
    //当前页码
    private int pageNo;
    private static final Log logger = LogFactory.getLog(RestApiQuery.class);
    // 分页查询时每页行数的最大值
    public static final int MAX_PAGE_SIZE = 1000;
    /**
     * Used when the query string has no page_size; an explicit value must still fall within 1 to
     * MAX_PAGE_SIZE.
     */
    public static final int DEFAULT_PAGE_SIZE = 20;

    /**
     * Reads paging from the query string. A missing page_no means page 1 and a missing page_size
     * means DEFAULT_PAGE_SIZE (20). A value DataUtil.toInt cannot convert, a page_no of 0 or less, or
     * a page_size outside 1 to MAX_PAGE_SIZE throws RestApiException during construction, before
     * invoke runs. For example, page_size=1000 is accepted and 1001 is rejected.
     */
    public RestApiQuery(RestApiRequest<Map<String, Object>> request) {
        super(request);
        Map<String, String> httpQueryString = request.getHttpQueryString();
        Object pageNoParam = httpQueryString.get("page_no");
        if (pageNoParam != null) {
            try {
                pageNo = DataUtil.toInt(pageNoParam);
            } catch (Exception e) {
                throw new RestApiException(ResManager.loadKDString(
                        "页码pageNo必须是大于0的正整数", "RestApiQuery_0", "bos-nocode-core"));
            }
            if (pageNo <= 0) {
                throw new RestApiException(ResManager.loadKDString("页码pageNo必须是大于0的正整数",
                        "RestApiQuery_0", "bos-nocode-core"));
            }
        } else {
            pageNo = 1;
        }
        // Set before reading the parameter so that an absent page_size keeps 20 while a present
        // one replaces it.
        pageSize = DEFAULT_PAGE_SIZE;
        Object pageSizeParam = httpQueryString.get("page_size");
        if (pageSizeParam != null) {
            try {
                pageSize = DataUtil.toInt(pageSizeParam);
            } catch (Exception e) {
                throw new RestApiException(ResManager.loadKDString(
                        "页大小page_size的取值范围是[%1$s, %2$s]的正整数", "RestApiQuery_1",
                        "bos-nocode-core"), 1, MAX_PAGE_SIZE);
            }
            if (pageSize < 1 || pageSize > MAX_PAGE_SIZE) {
                throw new RestApiException(ResManager.loadKDString(
                        "页大小page_size的取值范围是[%1$s, %2$s]的正整数", "RestApiQuery_1",
                        "bos-nocode-core"), 1, MAX_PAGE_SIZE);
            }
        }
    }

    @Override
    public RestApiServiceData<RestApiQueryResult> invoke() {
        RestApiQueryParam restApiQueryParam = new RestApiQueryParam(request);
        restApiQueryParam.setApiVersion(request.getApiVersion());
        restApiQueryParam.setAppNumber(request.getAppNumber());
        restApiQueryParam.setFormId(request.getFormId());
        restApiQueryParam.setFormNumber("");
        restApiQueryParam.setSelectedIds(request.getIds());
        Map<String, String> requestHeaders = request.getRequestHeaders();
        // The header name is matched ignoring case, so "nocodeshareid" also counts. If several
        // headers match, the last one iterated wins; with no headers the share id is left unset.
        if (requestHeaders != null) {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                if (entry.getKey().equalsIgnoreCase("noCodeShareId")) {
                    restApiQueryParam.setShareId(entry.getValue());
                }
            }
        }
        Map<String, String> httpQueryString = request.getHttpQueryString();
        // 取order_by
        String order_by = httpQueryString.get("order_by");
        // A missing or blank order_by leaves the param's ordering untouched rather than setting an
        // empty value.
        if (StringUtils.isNotBlank(order_by)) {
            restApiQueryParam.setOrder_by(order_by);
        }
        restApiQueryParam.setPage_size(pageSize);
        restApiQueryParam.setPage_no(pageNo);
        // 取select,默认选择业务对象的指定字段，空表示全部默认字段
        String selectParam = httpQueryString.get("select");
        if (StringUtils.isNotBlank(selectParam)) {
            // Split on commas only, with no trimming: "a, b" gives "a" and " b", "a,,b" keeps an
            // empty name, and a trailing comma is dropped by split. The set then removes
            // duplicates and loses the order given.
            String[] split = selectParam.split(",");
            Set<String> select = new HashSet<>(split.length);
            Collections.addAll(select, split);
            restApiQueryParam.setSelect(select);
        }
        String dynObjParam = httpQueryString.get("dynobj");
        // Boolean.parseBoolean accepts only "true" in any letter case, so values such as "1" or
        // "yes" produce the non-dynamic result.
        if (StringUtils.isNotBlank(dynObjParam) && Boolean.parseBoolean(dynObjParam)) {
            restApiQueryParam.setDyObjResult(true);
        } else {
            restApiQueryParam.setDyObjResult(false);
        }
        // Puts "true" under fromListSchema in the query-string map obtained through the param's
        // request.
        restApiQueryParam.getRequest().getHttpQueryString().put("fromListSchema", Boolean.TRUE.toString());
        // The service is looked up by the simple class name rather than the class itself, and the
        // raw cast hands its result back unchecked.
        return (RestApiServiceData) DispatchApiServiceHelper.invokeApiService(QueryRestApiService.class.getSimpleName(), restApiQueryParam);
    }
}
