/*
 * Extends the standard bill view for no-code forms. Initialisation registers no-code default-value
 * and rule services, and the data model is built from them. On the first view update, a
 * per-control status map is read from designer metadata and cached in the page. Before running an
 * operation, `invokeOperation` runs a fixed chain of checks: referenced form exists, required
 * fields, record limit on save, input permission, and single-row limit. A failed check returns
 * early with a failed result. After a save, workflow processes are started in background tasks.
 * The view either uses a user-input node cached by an enclosing no-code bill container or a
 * trigger mode derived from the show parameter's status.
 */
package kd.bos.nocode.mvc;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.nocode.NoCodeBillShowParameter;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.defvalue.NoCodeFormDefValueProvider;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeFieldAp;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.rule.NoCodeFormRuleContainer;
import kd.bos.nocode.util.FieldRequiredValidateUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 零代码BillView
 */
public class NoCodeBillView extends BillView {

    private static final Log logger = LogFactory.getLog(NoCodeBillView.class);

    /**
     * Resource project used to look up the "operation failed" title shown by the merged-result
     * dialog.
     */
    private final static String BOS_FORM_METADATA = "bos-form-metadata";

    /**
     * Compared case-insensitively with the operation's own key, so "Delete" and "DELETE" get the
     * same confirmation handling.
     */
    private static final String OPERATOR_KEY_DELETE = "delete";

    @Override
    protected void initiService() {
        // The base services are set up first, and the no-code default-value provider and rule
        // container are added afterwards, both bound to this view.
        super.initiService();
        addService(IDefValueProvider.class, new NoCodeFormDefValueProvider(this));
        addService(RuleContainer.class, new NoCodeFormRuleContainer(this));
    }

    @Override
    protected FormDataModel createDataModel() {
        // The model receives the services map populated in `initiService`, so it sees the no-code
        // providers.
        return new NoCodeBillModel(getEntityId(), getPageId(), services);
    }

    @Override
    public void updateView() {
        // The cached "currentStatus" entry works as a done-marker. Once it is stored, later
        // updates skip loading and converting designer metadata. If no controls qualify, nothing
        // is cached and the load repeats on every update.
        String statusStr = this.getPageCache().get("currentStatus");
        if (StringUtils.isNotBlank(statusStr)) {
            // 避免每次都要执行下面的元数据加载
            super.updateView();
            return;
        }
        Map<String, Integer> currentStatus = new HashMap<>(16);
        // Metadata is loaded for the real bill entity id resolved from this view's entity id, in
        // the current request language.
        String id = NcEntityTypeUtil.getRealBillEntityId(this.getEntityId());
        Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang().toString());
        FormMetadataConverter converter = new FormMetadataConverter();
        FormMetadata metadata = (FormMetadata) converter.convertTo(designerMetadata);
        List<ControlAp<?>> controlAps = metadata.getItems();
        for (ControlAp<?> ap : controlAps) {
            // The bill form's own appearance entry is not a control, so it gets no status entry.
            if (ap instanceof NoCodeBillFormAp) {
                // 跳过单据头
                continue;
            }

            String status;
            if (ap instanceof NoCodeFieldAp) {
                status = ((NoCodeFieldAp) ap).getStatus();
            } else {
                // Controls that are not no-code fields fall back to their "Status" custom
                // property, defaulting to "1" when it is absent.
                status = ap.getCustomProperties().get("Status") == null ? "1" : (String) ap.getCustomProperties().get("Status");
            }
            // A non-numeric status throws `NumberFormatException` here. Two controls with the same
            // key keep only the later status.
            currentStatus.put(ap.getKey(), Integer.parseInt(status));
        }

        if (!currentStatus.isEmpty()) {
            this.getPageCache().put("currentStatus", SerializationUtils.toJsonString(currentStatus));
        }
        super.updateView();
    }

    @Override
    public void showOperationResult(OperationResult operationResult, String operateName) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        // Counts reported messages plus saved records. For example, one error plus one saved pk
        // gives 2 and is merged. A single save with no messages gives 1 and goes to the base
        // display.
        int size = errorInfos.size() + operationResult.getSuccessPkIds().size();
        if (size > 1) {
            // 多条结果时合并显示
            showOperationResult_Multi(operationResult, operateName);
        } else {
            super.showOperationResult(operationResult, operateName);
        }
    }

    /**
     * Chooses between a dialog and a notification. Messages come first; without messages, the
     * result's overall message is shown as an error or a success.
     */
    private void showOperationResult_Multi(OperationResult operationResult, String operateName) {
        List<IOperateInfo> errorOrValidateInfos = operationResult.getAllErrorOrValidateInfo();
        if (!errorOrValidateInfos.isEmpty()) {
            StringBuilder sbErrors = new StringBuilder();
            boolean bHasError = false;
            for (IOperateInfo errorOrValidateInfo : errorOrValidateInfos) {
                // Only an `OperateErrorInfo` at level `Error` switches the display to the red
                // error notification. Every other entry only contributes its non-blank message,
                // one per line.
                if (errorOrValidateInfo instanceof OperateErrorInfo) {
                    OperateErrorInfo errorInfo = (OperateErrorInfo)errorOrValidateInfo;
                    if (errorInfo.getLevel() == ErrorLevel.Error) {
                        bHasError = true;
                    }
                    if (StringUtils.isNotBlank(errorInfo.getMessage())) {
                        if (sbErrors.length() > 0) {
                            sbErrors.append("\n");
                        }
                        sbErrors.append(errorInfo.getMessage());
                    }
                } else {
                    if (StringUtils.isNotBlank(errorOrValidateInfo.getMessage())) {
                        if (sbErrors.length() > 0) {
                            sbErrors.append("\n");
                        }
                        sbErrors.append(errorOrValidateInfo.getMessage());
                    }
                }
            }

            // Long text on a modal form goes to a message box. For example, 41 characters in a
            // modal window opens a dialog, while the same text in a non-modal window becomes a
            // notification.
            if (sbErrors.length() > 40 && this.getFormShowParameter().getOpenStyle().getShowType() == ShowType.Modal) {
                this.showMessage(ResManager.loadKDString("操作失败", "NoCodeBillView_0", BOS_FORM_METADATA), sbErrors.toString(), MessageTypes.Default);
            } else {
                if (bHasError) {
                    // 有错误，用红色
                    this.showErrorNotification(sbErrors.toString());
                } else {
                    // 没有错误，用黄色提示
                    String errorString = sbErrors.toString().replace("\n", ";");
                    this.showTipNotification(errorString, 5000);
                }
            }
        } else if (!operationResult.isSuccess()) {
            // A null message is treated as empty only for the length test. The original value is
            // still passed to the dialog or notification.
            String msg = operationResult.getMessage() == null ? "" : operationResult.getMessage();
            if (msg.length() > 40 && this.getFormShowParameter().getOpenStyle().getShowType() == ShowType.Modal) {
                this.showMessage(ResManager.loadKDString("操作失败", "NoCodeBillView_0", BOS_FORM_METADATA), operationResult.getMessage(), MessageTypes.Default);
            } else {
                this.showErrorNotification(operationResult.getMessage());
            }
        } else {
            // Reached when there are no messages and the result reports success.
            this.showSuccessNotification(operationResult.getMessage(), 5000);
        }

    }

    @Override
    protected FormOperate getOperation(String operationKey) {
        FormOperate operation = super.getOperation(operationKey);
        // Delete operations get the default confirmation type plus a "sourceName" parameter naming
        // the message callback type.
        if (OPERATOR_KEY_DELETE.equalsIgnoreCase(operation.getOperateKey())) {
            operation.setConfirmTypes(ConfirmTypes.Default);
            operation.getParameter().put("sourceName", "MessageCallBackType");
        }
        // 根据状态显示为【保存成功】或者【提交成功】
        if ("save".equalsIgnoreCase(operationKey)) {
            setSaveSuccessMsg(operation);
        }
        return operation;
    }

    private void setSaveSuccessMsg(FormOperate operation) {
        // The success text is not set through a method here. A field named "successMsg" is looked
        // up on the operation's class by reflection. If no such field is found, the operation
        // keeps its own message.
        Field successMsgField = ReflectionUtils.findField(operation.getClass(), "successMsg");
        if (successMsgField != null) {
            successMsgField.setAccessible(true);
            try {
                // An edited bill reports "save succeeded". Any other status, including new bills,
                // reports "submit succeeded". Status comes from `setStatus` below.
                if (OperationStatus.EDIT == this.getStatus()) {
                    successMsgField.set(operation, new LocaleString(ResManager.loadKDString("保存成功", "NoCodeBillView_1", "bos-nocode-core")));
                } else {
                    successMsgField.set(operation, new LocaleString(ResManager.loadKDString("提交成功", "NoCodeBillView_2", "bos-nocode-core")));
                }
            } catch (IllegalAccessException e) {
                // A failed write only logs a warning, and the operation keeps its default text.
                logger.warn(e);
            }
        }
    }

    /**
     * Checks run in a fixed order, and the first failure returns a failed result without calling
     * the base operation. Each check may show its own notification.
     */
    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        // next 操作直接返回成功
         if("next".equalsIgnoreCase(operationKey)){
            OperationResult result = new OperationResult();
            result.setSuccess(true);
            return result;
        }

        /**
         * 校验引用表单是否存在
         */
        boolean isFormExist = checkRefTableFormExist(operationKey);
        if (!isFormExist){
            this.showErrorNotification(ResManager.loadKDString("表单不存在，可能已经被删除","NoCodeRefBillEdit_5","bos-nocode-ext"));
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            return result;
        }

        /**
         * 检查基础属性的校验规则
         */
        FieldRequiredValidateUtil fieldRequiredValidateUtil = new FieldRequiredValidateUtil(this, operationKey.toLowerCase());
        Tuple<Boolean, OperationResult> tuple = fieldRequiredValidateUtil.doValidate(option);
        if (!tuple.item1) {
            this.showOperationResult(tuple.item2, fieldRequiredValidateUtil.getOpName());
            return tuple.item2;
        }
        /**
         * 单据数量限制，只在保存时才进行检查
         */
        boolean isSaving = "save".equalsIgnoreCase(operationKey) || "saveandnew".equalsIgnoreCase(operationKey);
        if (isSaving) {
            // Only applied on save. A non-blank return is used as the error text of a fatal
            // validation entry named after the operation.
            String sError = NcEntityTypeUtil.checkRecordCount(getFormId(), 1);
            if (StringUtils.isNotBlank(sError)) {
                OperationResult result = new OperationResult();
                result.setSuccess(false);
                result.addErrorInfo(new ValidationErrorInfo("", null, 0, 0, "001", this.getOperation(operationKey).getOperateName().toString(), sError, ErrorLevel.FatalError));
                this.showOperationResult(result, operationKey);
                return result;
            }
        }
        /**
         * 用户权限控制，引用表单的权限与引用表单一致！
         * 当前仅控制新建一条
         */
        boolean check = checkRefTableInputFunc(operationKey);
        if(!check){
            this.showErrorNotification(ResManager.loadKDString("权限不足","NoCodeBillView_3","bos-nocode-core"));
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            return result;
        }

        /**
         * 引用表单是否允许多条
         * 单条模式下只允许添加一条
         */
        boolean checkRefTable = checkRefTableData(operationKey);
        if (!checkRefTable){
            OperationResult result = new OperationResult();
            result.addErrorInfo(new ValidationErrorInfo("", null, 0, 0, "001",
                    this.getOperation(operationKey).getOperateName().toString(),
                    ResManager.loadKDString("单条模式下最多只能添加一条记录！","NoCodeBillView_4","bos-nocode-core"),
                    ErrorLevel.FatalError));
            this.showOperationResult(result, operationKey);
            return result;
        }

        // 保存时忽略规则
        if("save".equals(operationKey)){
            this.getFormShowParameter().setCustomParam("ignoreRules",Boolean.TRUE.toString());
        }

        try {
            OperationResult result = super.invokeOperation(operationKey, option);
            // Runs even for a failed save. `invokeOperation_save` then returns without triggering,
            // because there are no success pks.
            if (isSaving) {
                // 根据配置来触发流程
                invokeOperation_save(result, option);

            }
            return result;
        } catch (Exception ex) {
            logger.error(ex);
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            // A column-length error for a 140-character text column is turned into a hint to raise
            // multi-line text lengths. Other exceptions return the failed result without showing a
            // message.
            if (ex.getMessage() != null && ex.getMessage().contains("value too long for type character varying(140)")) {
                // 字段超长时提示修改最大长度
                result.addErrorInfo(new ValidationErrorInfo("", null, 0, 0, "001",
                        this.getOperation(operationKey).getOperateName().toString(),
                        ResManager.loadKDString("保存失败，请尝试在表单设计器中，把所有多行文本的最大长度改大后再发布", "NoCodeBillView_5", "bos-nocode-core"),
                        ErrorLevel.FatalError));
                this.showOperationResult(result, operationKey);
                return result;
            }

            return result;
        }

    }

    /**
     * 校验引用表单是否存在
     */
    private boolean checkRefTableFormExist(String operationKey){
        // Only an add-row operation whose "entryId" names a referenced-bill entry is checked. The
        // referenced bill entity must still exist. Anything else counts as existing.
        FormOperate operate = this.getOperation(operationKey);
        if(operate instanceof NewEntry) {
            String entryId = (String)operate.getParameter().get("entryId");
            IDataEntityProperty property = this.getModel().getProperty(entryId);
            if(property instanceof NoCodeRefBillTableProp){
                NoCodeRefBillTableProp prop = (NoCodeRefBillTableProp)property;
                if(!NcEntityTypeUtil.isFormExist(prop.getBillEntityIdEx())){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 检查当前表单权限
     */
    private boolean checkRefTableInputFunc(String operationKey){
        FormOperate operate = this.getOperation(operationKey);
        if(operate instanceof NewEntry) {
            // Set for every add-row operation before the permission test, and left in place even
            // if the test then fails.
            this.getFormShowParameter().setCustomParam("ignoreRules",Boolean.TRUE.toString());

            String entryId = (String)operate.getParameter().get("entryId");
            IDataEntityProperty property = this.getModel().getProperty(entryId);
            if(property instanceof NoCodeRefBillTableProp){
                NoCodeRefBillTableProp prop = (NoCodeRefBillTableProp)property;
                if("1".equals(prop.getSourceForm())){
                    // 引用本单据时不校验权限
                    return true;
                }
                // Requires the input permission on the referenced bill entity, not on this form.
                return NoCodePermHelper.checkFuncPermInNoCode(FuncPermItemEnum.input,prop.getBillEntityIdEx());
            }
        }
        return true;
    }

    /**
     * 检查当前记录条数
     */
    private boolean checkRefTableData(String operationKey){
        FormOperate operate = this.getOperation(operationKey);
        if(operate instanceof NewEntry) {
            String entryId = (String)operate.getParameter().get("entryId");
            IDataEntityProperty property = this.getModel().getProperty(entryId);
            if(property instanceof NoCodeRefBillTableProp){
                NoCodeRefBillTableProp prop = (NoCodeRefBillTableProp)property;
                // A multi value of 1 allows any number of rows. Any other value is single mode.
                // For example, 0 existing rows passes and 1 row fails.
                if(prop.getMulti() == 1){
                    return true;
                }else{
                    int size = this.getModel().getEntryRowCount(entryId);
                    if(size >= 1){
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Only the first successful pk is used, so a result with pks [A, B] triggers processes for A
     * alone.
     */
    protected OperationResult invokeOperation_save(OperationResult result, OperateOption option) {
        if (result.getSuccessPkIds() == null || result.getSuccessPkIds().isEmpty()) {
            return result;
        }
        // Processes are looked up by the real bill entity number, not by the view's form id.
        String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(this.getFormId());
        Object billPk = result.getSuccessPkIds().get(0);
        this.triggerProcess(formNumber, billPk);
        return result;
    }

    private void triggerProcess(String entityNumber, Object billPk) {
        if (StringUtils.isBlank(entityNumber) || billPk == null) {
            return;
        }

        // A user-input node cached by the enclosing no-code bill container takes priority over
        // mode-based triggering.
        NoCodeWfNodeUserInput userInputNode = getUserInputNode();
        if (userInputNode == null) {
            // The mode is read on the calling thread, so the background task only captures a
            // string and the pk.
            String triggerMode = this.getTriggerMode();
            // Errors inside the task are only logged. They never reach the operation result
            // already returned to the caller.
            ThreadPools.executeOnce("nocode_triggerProcess", () -> {
                try {
                    NoCodeWorkflowServiceHelper.tryTriggerProcessByTriggerMode(entityNumber, billPk.toString(), triggerMode);
                } catch (Exception e) {
                    logger.warn(e);
                }
            });

        } else {
            triggerProcessFromUserInputNode(userInputNode, billPk);
        }
    }

    /**
     * Returns null when there is no enclosing container or its page cache holds no node JSON.
     */
    private NoCodeWfNodeUserInput getUserInputNode() {
        IFormView billContainerView = getBillContainer(this);
        if (billContainerView == null) {
            return null;
        }
        String noCodeWfNodeUserInputStr = billContainerView.getPageCache().get("NoCodeWfNodeUserInput");
        if (StringUtils.isNotBlank(noCodeWfNodeUserInputStr)) {
            return SerializationUtils.fromJsonString(noCodeWfNodeUserInputStr, NoCodeWfNodeUserInput.class);
        }
        return null;
    }

    private void triggerProcessFromUserInputNode(NoCodeWfNodeUserInput userInputNode, Object billPk) {
        if (userInputNode == null || StringUtils.isBlank(userInputNode.getTriggerProcess()) || billPk == null) {
            return;
        }
        // The node's trigger list holds comma-separated process model ids, each started in its own
        // task. For example, "101,102" submits two tasks. A non-numeric entry throws before later
        // ids are submitted.
        String[] procs = userInputNode.getTriggerProcess().split(",");
        for (String proc : procs) {
            Long modelId = Long.parseLong(proc);
            ThreadPools.executeOnce("nocode_triggerProcessFromUserInputNode", () -> {
                try {
                    // Every process started from a user-input node uses the "bizOperate" trigger
                    // kind.
                    NoCodeWorkflowServiceHelper.tryTriggerProcess(modelId, billPk.toString(), "bizOperate");
                } catch (Exception e) {
                    logger.warn(e);
                }
            });
        }
    }

    /**
     * Maps the no-code bill status to a workflow fire type: edit becomes edit-submit, add-new
     * becomes new-submit, and any other status becomes new-and-edit-submit. Assumes the show
     * parameter is a `NoCodeBillShowParameter`, otherwise the cast fails.
     */
    protected String getTriggerMode() {
        NoCodeBillShowParameter formShowParameter = (NoCodeBillShowParameter) this.getFormShowParameter();
        switch (formShowParameter.getNocodeBillStatus()) {
            case EDIT:
                return WfConsts.FireTypeEnum.EDITSUBMIT.getCode();
            case ADDNEW:
                return WfConsts.FireTypeEnum.NEWSUBMIT.getCode();
            default:
                return WfConsts.FireTypeEnum.NEWANDEDITSUBMIT.getCode();
        }
    }

    @Override
    public void setStatus(OperationStatus value) {
        // Keeps the bill status in step with the operation status. Any status other than `EDIT` or
        // `ADDNEW` maps to `VIEW`.
        super.setStatus(value);
        switch (value) {
            case EDIT: {
                setBillStatus(BillOperationStatus.EDIT);
                break;
            }
            case ADDNEW: {
                setBillStatus(BillOperationStatus.ADDNEW);
                break;
            }
            default: {
                setBillStatus(BillOperationStatus.VIEW);
                break;
            }
        }
    }

    /**
     * 向上查找BillContainer的View
     */
    private IFormView getBillContainer(IFormView view) {
        if (view == null) {
            return null;
        }

        if ("bos_nocode_bill".equalsIgnoreCase(view.getEntityId())) {
            return view;
        }

        return getBillContainer(view.getParentView());
    }

    public void showErrMessage(String msg, String title) {
        super.showErrorNotification(msg);
    }

}
