/*
 * Shared base for operations that move a record from one status to another. A subclass supplies
 * the OperationType and the service class. validator rejects the request when the business object
 * has no such operation configured. invoke sends getParam() to the service named by that class's
 * simple name through DispatchApiServiceHelper.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.action.operation.upper.AbstractEntryRestApiOperation;
import kd.bos.nocode.restapi.api.BaseFilterRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestBaseFilterParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterResult;
import kd.bos.nocode.restapi.common.constant.OperationType;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;

/**
 * 单据状态的流转，模板方法模式
 */
public abstract class RestApiStatusConvert extends AbstractEntryRestApiOperation<RestBaseFilterItemData> {

    protected RestApiStatusConvert(RestApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public void validator() {
        // The op code comes from the subclass's OperationType. The message key is built from the
        // service class's simple name plus "_0", and the message names the form id and the
        // operation's display name.
        if (!hasOp(getOpType().getOp())) {
            // %1$s 业务对象未配置 %2$s 操作
            throw new RestApiException(ResManager.loadKDString("%1$s 业务对象未配置 %2$s 操作",
                    getApiServiceClass().getSimpleName() + "_0", "",
                    getFormId(), getOpType().getName()));
        }
    }

    @Override
    public RestApiServiceData<RestBaseFilterItemData> invoke() {
        return (RestApiServiceData) DispatchApiServiceHelper.invokeApiService(getApiServiceClass().getSimpleName(), getParam());
    }

    /**
     * 获取操作类型
     * @return OperationType
     */
    protected abstract OperationType getOpType();

    /**
     * 获取操作调用的服务类
     *
     * @return class
     */
    protected abstract Class<? extends BaseFilterRestApiService<RestBaseFilterParam, RestBaseFilterResult>> getApiServiceClass();

    /**
     * Protected so subclasses can extend it. The base version copies only API version, app number
     * and form id onto a param built from the request.
     */
    protected RestBaseFilterParam getParam() {
        RestBaseFilterParam restBaseFilterParam = new RestBaseFilterParam(request);
        restBaseFilterParam.setApiVersion(request.getApiVersion());
        restBaseFilterParam.setAppNumber(request.getAppNumber());
        restBaseFilterParam.setFormId(request.getFormId());
        return restBaseFilterParam;
    }
}
