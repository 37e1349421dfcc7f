package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/** Stand-in for the platform's IFormView: an open form page, its data model, cache, services and client actions. */
public interface IFormView {
    String getPageId();

    String getFormId();

    String getEntityId();

    IDataModel getModel();

    /** Per-page string cache kept between requests of the page. */
    Map<String, String> getPageCache();

    <T> T getService(Class<T> type);

    Control getControl(String key);

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    OperationStatus getStatus();

    void setStatus(OperationStatus status);

    void updateView();

    void updateView(String key);

    OperationResult invokeOperation(String operationKey, OperateOption option);

    void showErrorNotification(String message);

    void showOperationResult(OperationResult result, String operateName);
}
