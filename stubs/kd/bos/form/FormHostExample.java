package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.bill.BillView;
import kd.bos.nocode.NoCodeBillShowParameter;
import kd.bos.nocode.mvc.NoCodeBillView;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;

/**
 * Stand-in for the platform's form service, as a command: opens the no-code bill form of a number in a
 * NoCodeBillView, then, in the order given, sets field values ({@code key=value}, on the current row for
 * an entry field) and invokes operations ({@code save}, {@code newentry}, ...; {@code confirm:op} runs an
 * operation that asks for confirmation as confirmed), printing each OperationResult and the client actions it caused,
 * and at the end the control states and the processes started.
 * <p>
 * Arguments: {@code <formNumber> [--id=<pk>] [--modal] [--userinput=<modelIds>] [key=value | op | confirm:op]...}.
 * {@code --id} opens the record of that key for editing; {@code --userinput} opens the form inside a bill
 * container page whose workflow user-input node starts the given process models on save.
 */
public class FormHostExample {

    public static void main(String[] args) throws InterruptedException {
        if (args.length == 0) {
            System.out.println("usage: FormHostExample <formNumber> [--id=<pk>] [--modal] [--userinput=<modelIds>] [key=value | op | confirm:op]...");
            return;
        }
        NoCodeBillShowParameter parameter = new NoCodeBillShowParameter();
        parameter.setFormId(args[0]);
        List<String> steps = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("--id=")) {
                parameter.setPkId(arg.substring(5));
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setBillStatus(BillOperationStatus.EDIT);
                parameter.setNocodeBillStatus(BillOperationStatus.EDIT);
            } else if ("--modal".equals(arg)) {
                parameter.getOpenStyle().setShowType(ShowType.Modal);
            } else if (arg.startsWith("--userinput=")) {
                NoCodeBillShowParameter containerParameter = new NoCodeBillShowParameter();
                containerParameter.setFormId("bos_nocode_bill");
                BillView container = new BillView();
                container.initialize(containerParameter);
                container.getPageCache().put("NoCodeWfNodeUserInput",
                        "{\"triggerProcess\":\"" + arg.substring(12) + "\"}");
                parameter.setParentPageId(containerParameter.getPageId());
            } else {
                steps.add(arg);
            }
        }
        NoCodeBillView view = new NoCodeBillView();
        view.initialize(parameter);
        view.loadData();
        int printed = print(view, "open " + args[0] + " (" + view.getStatus() + ")", 0);
        for (String step : steps) {
            int eq = step.indexOf('=');
            if (eq > 0) {
                view.getModel().setValue(step.substring(0, eq), step.substring(eq + 1));
                printed = print(view, "set " + step, printed);
            } else {
                boolean confirmed = step.startsWith("confirm:");
                String key = confirmed ? step.substring(8) : step;
                OperateOption option = OperateOption.create();
                if (confirmed) {
                    option.setVariableValue("afterconfirm", "true");
                }
                OperationResult result = view.invokeOperation(key, option);
                printed = print(view, "operation " + key + ": " + result + " status=" + view.getStatus() + "/" + view.getBillStatus(), printed);
            }
        }
        System.out.println("control states: " + view.getPageCache().get("currentStatus"));
        for (Map.Entry<String, String> e : view.getPageCache().entrySet()) {
            if (!"currentStatus".equals(e.getKey())) {
                System.out.println("page cache " + e.getKey() + ": " + e.getValue());
            }
        }
        Thread.sleep(300);
        System.out.println("processes started: " + NoCodeWorkflowServiceHelper.getStartedProcesses());
    }

    private static int print(BillView view, String title, int from) {
        System.out.println("== " + title);
        List<Map<String, Object>> actions = view.getClientActions();
        for (int i = from; i < actions.size(); i++) {
            System.out.println("   client " + actions.get(i).get("action") + ": "
                    + SerializationUtils.toJsonString(actions.get(i).get("param")));
        }
        return actions.size();
    }
}
