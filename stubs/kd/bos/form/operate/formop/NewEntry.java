package kd.bos.form.operate.formop;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

/** Stand-in for the platform's NewEntry: adds a new row to the entry named by the "entryId" parameter. */
public class NewEntry extends FormOperate {

    @Override
    protected OperationResult execute(OperateOption option) {
        String entryId = (String) getParameter().get("entryId");
        view.getModel().createNewEntryRow(entryId);
        view.updateView(entryId);
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }
}
