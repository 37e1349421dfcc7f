/*
 * Turns a REST API request into the operation object that serves it and runs that operation.
 * execute first asks get to map the request's OperationType to a constant of this enum. It then
 * calls that constant's create to build an operation around the same request, and finally runs the
 * operation's execute. Each constant overrides create to construct exactly one operation class,
 * and some of those constructors check query parameters and throw before anything runs. op()
 * relies on each constant having an OperationType of identical name, since it resolves the type
 * through valueOf on the constant's name.
 */
package kd.bos.nocode.restapi.action.operation;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.action.operation.upper.RestApiOperation;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestApiServiceResult;
import kd.bos.nocode.restapi.common.constant.OperationType;
import kd.bos.nocode.restapi.common.exception.RestApiException;

/**
 * 算子调用枚举
 */
public enum RestApiExecute {

    /**
     * QUERY 通用列表查询
     **/
    QUERY {
        @Override
        public RestApiOperation<?> create(RestApiRequest<Map<String, Object>> request) {
            return new RestApiQuery(request);
        }
    },

    /**
     * TREE_QUERY 树形查询
     **/
    TREE_QUERY {
        @Override
        public RestApiOperation<?> create(RestApiRequest<Map<String, Object>> request) {
            return new RestApiTreeQuery(request);
        }
    },

    /**
     * SAVE 单据保存
     **/
    SAVE {
        @Override
        public RestApiOperation<?> create(RestApiRequest<Map<String, Object>> request) {
            return new RestApiSave(request);
        }
    },

    /**
     * DELETE 单据删除
     **/
    DELETE {
        @Override
        public RestApiOperation<?> create(RestApiRequest<Map<String, Object>> request) {
            return new RestApiDelete(request);
        }

    },

    /**
     * APPENDENTRYROWS 子单据体追加
     **/
    APPENDENTRYROWS {
        @Override
        RestApiOperation<?> create(RestApiRequest<Map<String, Object>> request) {
            return new RestApiAppendEntryRows(request);
        }
    },

    /**
     * DELETEENTRYROWS 子单据体删除
     **/
    DELETEENTRYROWS {
        @Override
        RestApiOperation<?> create(RestApiRequest<Map<String, Object>> request) {
            return new RestApiDeleteEntryRows(request);
        }
    },

    /**
     * SUBMIT 提交
     **/
    SUBMIT {
        @Override
        RestApiOperation<?> create(RestApiRequest<Map<String, Object>> request) {
            return new RestApiSubmit(request);
        }
    },

    /**
     * UNSUBMIT 反提交
     **/
    UNSUBMIT {
        @Override
        RestApiOperation<?> create(RestApiRequest<Map<String, Object>> request) {
            return new RestApiUnSubmit(request);
        }
    },

    /**
     * AUDIT 审核
     **/
    AUDIT {
        @Override
        RestApiOperation<?> create(RestApiRequest<Map<String, Object>> request) {
            return new RestApiAudit(request);
        }
    },

    /**
     * UNAUDIT 反审核
     **/
    UNAUDIT {
        @Override
        RestApiOperation<?> create(RestApiRequest<Map<String, Object>> request) {
            return new RestApiUnAudit(request);
        }
    },

    /**
     * ENABLE 启用
     **/
    ENABLE {
        @Override
        RestApiOperation<?> create(RestApiRequest<Map<String, Object>> request) {
            return new RestApiEnable(request);
        }
    },

    /**
     * DISABLE 禁用
     **/
    DISABLE {
        @Override
        RestApiOperation<?> create(RestApiRequest<Map<String, Object>> request) {
            return new RestApiDisable(request);
        }
    },

    /**
     * IMAGE, ATTACHMENT and BATCH follow the same pattern as the documented constants, and each
     * needs a same-named OperationType for op() to resolve.
     */
    IMAGE {
        @Override
        RestApiOperation<?> create(RestApiRequest<Map<String, Object>> request) {
            return new RestApiImage(request);
        }
    },

    ATTACHMENT {
        @Override
        RestApiOperation<?> create(RestApiRequest<Map<String, Object>> request) {
            return new RestApiAttachment(request);
        }
    },

    BATCH {
        @Override
        RestApiOperation<?> create(RestApiRequest<Map<String, Object>> request) {
            return new RestApiBatch(request);
        }
    },

    /**
     * Reached from OperationType.PRINT in get.
     */
    PRINT {
        @Override
        RestApiOperation<?> create(RestApiRequest<Map<String, Object>> request) {
            return new RestApiPrint(request);
        }
    };

    /**
     * Maps the request's OperationType to the constant of the same name that builds its operation.
     * Any type not listed, including one newly added to OperationType, throws a
     * RestApiException that names the URL, HTTP method and type. A null operation type makes the
     * switch throw NullPointerException before default is reached.
     */
    private static RestApiExecute get(RestApiRequest<Map<String, Object>> restApiRequest) {
        switch (restApiRequest.getOperationType()) {
            case QUERY:
                return QUERY;
            case TREE_QUERY:
                return TREE_QUERY;
            case SAVE:
                return SAVE;
            case DELETE:
                return DELETE;
            case SUBMIT:
                return SUBMIT;
            case AUDIT:
                return AUDIT;
            case ENABLE:
                return ENABLE;
            case UNAUDIT:
                return UNAUDIT;
            case DISABLE:
                return DISABLE;
            case UNSUBMIT:
                return UNSUBMIT;
            case APPENDENTRYROWS:
                return APPENDENTRYROWS;
            case DELETEENTRYROWS:
                return DELETEENTRYROWS;
            case IMAGE:
                return IMAGE;
            case ATTACHMENT:
                return ATTACHMENT;
            case BATCH:
                return BATCH;
            case PRINT:
                return PRINT;
            default:
                throw new RestApiException(ResManager.loadKDString("不支持请求地址 %1$s 的操作 %2$s（ %3$s）",
                        "RestApiExecute_1", "bos-nocode-core",
                        restApiRequest.getUrl(), restApiRequest.getHttpMethod(), restApiRequest.getOperationType()));
        }
    }

    /**
     * Package-private and abstract, so only the constant bodies above can provide it. It only
     * constructs the operation; constructors such as RestApiQuery's may already throw
     * RestApiException here for invalid paging.
     */
    abstract RestApiOperation<?> create(RestApiRequest<Map<String, Object>> request);

    public String op() {
        // valueOf is case-sensitive and throws IllegalArgumentException when no OperationType has
        // this exact name, so renaming a constant without its OperationType breaks op().
        return OperationType.valueOf(this.name()).getOp();
    }

    public static RestApiServiceData<RestApiServiceResult> execute(RestApiRequest<Map<String, Object>> restApiRequest) {
        // get runs first, so an unsupported type fails before any operation is constructed. A
        // supported type then has its constructor's parameter checks applied before execute is
        // reached.
        RestApiOperation<?> operation = get(restApiRequest).create(restApiRequest);
        // Operations carry different result types (RestApiQueryResult, RestApiTreeQueryResult and
        // so on), so this cast is unchecked and, because of erasure, is not verified at runtime at
        // this point.
        return (RestApiServiceData<RestApiServiceResult>) operation.execute();
    }

}
