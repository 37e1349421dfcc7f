/*
 * Loads the operation metadata for the form a REST request targets, once, when the operation
 * object is built. The superclass constructor has already parsed the request data by the time this
 * constructor fills the list of skipped form ids and then resolves the operations. A form id in
 * that list leaves operations null, an unknown form raises RestApiException, and otherwise the
 * operations come from the entity type of the real bill entity. Subclasses then test single
 * operations with hasOp and system form ids with isSysFormId.
 */
package kd.bos.nocode.restapi.action.operation.upper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.Operations;
import kd.bos.form.FormMetadataCache;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.sys.SysServiceFormId;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * @ClassName AbstractEntryRestApiOperation
 * @Description 基于分录的 RestApi Operation 实现类
 */
public abstract class AbstractEntryRestApiOperation<T> extends AbstractRestApiOperation<T> {

    /**
     * Null when the request's form id is one of the skipped ids, so subclasses must check it
     * before use.
     */
    protected Operations operations;

    /**
     * Form ids that get no operation lookup; it has to be filled before initOperations runs, so
     * the constructor adds every id first.
     */
    protected final List<String> notHandleFormIds = new ArrayList<>(3);

    protected AbstractEntryRestApiOperation(RestApiRequest<Map<String, Object>> request) {
        super(request);
        this.notHandleFormIds.add("common");
        this.notHandleFormIds.add("image");
        this.notHandleFormIds.add("attachment");
        this.notHandleFormIds.add("role");
        this.notHandleFormIds.add("rule");
        this.notHandleFormIds.add("form_auth");
        this.notHandleFormIds.add("wfmodel");
        this.notHandleFormIds.add("wf_center");
        this.notHandleFormIds.add("wf_manage");
        this.notHandleFormIds.add("print");
        this.notHandleFormIds.add("admin");
        this.notHandleFormIds.add("plat");
        // Runs last, after the skip list is complete; the contains check would miss every id if
        // the order were swapped.
        this.operations = initOperations();
    }

    private Operations initOperations() {
        // The match is exact and case-sensitive against the raw form id from the request.
        if (notHandleFormIds.contains(getFormId())) {
            return null;
        }
        // The request form id is mapped to the real bill entity number, and that number is what
        // the existence check and the config lookup use.
        final String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(getFormId());
        if (!FormMetadataUtils.existByFormNumber(entityNumber)) {
            throw new RestApiException(ResManager.loadKDString("表单不存在，可能已经被删除",
                    "AbstractEntryRestApiOperation_0", "bos-nocode-core"));
        }
        // Operations are keyed by the form config's entity type id, not by the form number itself.
        final String entityTypeId = FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId();
        return EntityMetadataCache.getDataEntityOperations(entityTypeId);
    }

    /**
     * True when the metadata cache returns a non-empty operation map for this op; the lookup uses
     * the raw form id, not the mapped entity number.
     */
    protected boolean hasOp(final String op) {
        final Map<String, Object> mapOp = EntityMetadataCache.getDataEntityOperate(getFormId(), op);
        return !CollectionUtil.isEmpty(mapOp);
    }

    protected String getFormId() {
        return request.getFormId();
    }

    /**
     * True for any form id that SysServiceFormId.parse maps to something other than NONE.
     */
    protected boolean isSysFormId() {
        final SysServiceFormId parsedFormId = SysServiceFormId.parse(request.getFormId());
        return parsedFormId != SysServiceFormId.NONE;
    }

}
