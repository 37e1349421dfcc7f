package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the platform's FormOperate: an operation of a form, run on the data of its model by the
 * operation's type (save, submit, delete, new, refresh, deleteentry; other types only succeed).
 */
public class FormOperate {
    protected IFormView view;
    private String operateKey;
    private String type;
    private LocaleString operateName;
    private ConfirmTypes confirmTypes = ConfirmTypes.None;
    private final Map<String, Object> parameter = new HashMap<>();
    private LocaleString successMsg;

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public void setOperateName(LocaleString operateName) {
        this.operateName = operateName;
    }

    public ConfirmTypes getConfirmTypes() {
        return confirmTypes;
    }

    public void setConfirmTypes(ConfirmTypes confirmTypes) {
        this.confirmTypes = confirmTypes;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }

    /**
     * Runs the operation and shows its result on the view. An operation that asks for confirmation
     * only sends the question to the client, unless the option says it was confirmed ("afterconfirm").
     */
    public OperationResult invokeOperation(OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        if (confirmTypes != ConfirmTypes.None && !opt.containsVariable("afterconfirm")) {
            Map<String, Object> confirm = new HashMap<>(parameter);
            confirm.put("operateKey", operateKey);
            confirm.put("message", ResManager.loadKDString("确认要执行“%1$s”操作吗？", "FormOperate_0", "bos-form-mvc", operateName));
            view.getService(IClientViewProxy.class).addAction("showConfirm", confirm);
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage((String) confirm.get("message"));
            return result;
        }
        OperationResult result = execute(opt);
        if (result.isSuccess() && result.getMessage() == null && !result.getSuccessPkIds().isEmpty()) {
            result.setMessage(successMsg != null ? successMsg.toString()
                    : ResManager.loadKDString("%1$s成功", "FormOperate_1", "bos-form-mvc", operateName));
        }
        view.showOperationResult(result, operateName.toString());
        return result;
    }

    protected OperationResult execute(OperateOption option) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        IDataModel model = view.getModel();
        String opType = type == null ? "" : type.toLowerCase();
        switch (opType) {
            case "save":
            case "submit":
            case "saveandnew": {
                DynamicObject data = model.getDataEntity(true);
                SaveServiceHelper.save(new DynamicObject[] {data});
                result.getSuccessPkIds().add(data.getPkValue());
                if ("saveandnew".equals(opType)) {
                    model.createNewData();
                    view.setStatus(OperationStatus.ADDNEW);
                } else if (view.getStatus() == OperationStatus.ADDNEW) {
                    view.setStatus(OperationStatus.EDIT);
                }
                break;
            }
            case "delete": {
                Object pk = model.getDataEntity().getPkValue();
                if (view.getStatus() == OperationStatus.ADDNEW || pk == null) {
                    result.setSuccess(false);
                    result.setMessage(ResManager.loadKDString("数据未保存，不能删除。", "FormOperate_2", "bos-form-mvc"));
                    break;
                }
                DeleteServiceHelper.delete(view.getEntityId(), new QFilter[] {new QFilter("id", "=", pk)});
                result.getSuccessPkIds().add(pk);
                model.createNewData();
                view.setStatus(OperationStatus.ADDNEW);
                break;
            }
            case "new":
                model.createNewData();
                view.setStatus(OperationStatus.ADDNEW);
                break;
            case "refresh":
                if (view.getStatus() != OperationStatus.ADDNEW) {
                    model.load(model.getDataEntity().getPkValue());
                }
                break;
            case "deleteentry": {
                String entryId = (String) parameter.get("entryId");
                int row = model.getEntryCurrentRowIndex(entryId);
                if (row >= 0) {
                    model.getEntryEntity(entryId).remove(row);
                    model.updateEntryCache(model.getEntryEntity(entryId));
                }
                break;
            }
            default:
                break;
        }
        view.updateView();
        return result;
    }
}
