/*
 * Drives NoCodeBillView on the nctest_view_bill form through opening, saving, custom operations
 * and result display. It checks the client actions the view queues, what lands in storage, and
 * which workflow starts get recorded. The record limit is a JVM-wide system property, so the test
 * that sets it clears it in finally. Workflow starts are polled for a few seconds instead of being
 * read once right after the save.
 */
package kd.bos.nocode.mvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillView;
import kd.bos.nocode.NoCodeBillShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;

class NoCodeBillViewTest {
    private static final String FORM = "nctest_view_bill";

    /**
     * initialize must run before loadData. parentPageId links the view to an opened container page
     * and is null for a standalone view.
     */
    private static NoCodeBillView open(String parentPageId) {
        NoCodeBillShowParameter parameter = new NoCodeBillShowParameter();
        parameter.setFormId(FORM);
        parameter.setParentPageId(parentPageId);
        NoCodeBillView view = new NoCodeBillView();
        view.initialize(parameter);
        view.loadData();
        return view;
    }

    /**
     * Scans from the newest action back, so after several notifications the latest one's param is
     * returned; returns null if the action was never queued.
     */
    private static Object lastAction(BillView view, String action) {
        List<Map<String, Object>> actions = view.getClientActions();
        for (int i = actions.size() - 1; i >= 0; i--) {
            if (action.equals(actions.get(i).get("action"))) {
                return actions.get(i).get("param");
            }
        }
        return null;
    }

    /**
     * Checks up to 50 times, 100 ms apart (about five seconds in all), for a started process whose
     * key field equals target, whose businessKey is the saved pk as text and whose trigger
     * matches.
     */
    private static boolean started(String key, Object target, Object pk, String trigger) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            if (NoCodeWorkflowServiceHelper.getStartedProcesses().stream().anyMatch(p -> target.equals(p.get(key))
                    && pk.toString().equals(p.get("businessKey")) && trigger.equals(p.get("trigger")))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    void openCachesEachControlStatusOnce() {
        NoCodeBillView view = open(null);
        // Opening the view stores each control's status as JSON in the page cache; the form's own
        // key gets no entry.
        Map<?, ?> status = SerializationUtils.fromJsonString(view.getPageCache().get("currentStatus"), Map.class);
        assertEquals(1, status.get("name"));
        assertEquals(2, status.get("group1"));
        assertEquals(3, status.get("remark"));
        assertEquals(1, status.get("qty"));
        assertFalse(status.containsKey(FORM));
        // Overwriting the cache and then refreshing shows that updateView does not recompute the
        // statuses.
        view.getPageCache().put("currentStatus", "{\"name\":3}");
        view.updateView();
        assertEquals("{\"name\":3}", view.getPageCache().get("currentStatus"));
    }

    @Test
    void saveChecksRequiredFieldsPersistsAndStartsWorkflow() throws InterruptedException {
        NoCodeBillView view = open(null);
        // The field state map is given before saving; the refusal below concerns the empty name
        // field.
        view.getPageCache().put("nocodefieldstatemap", "{\"remark\":\"3\"}");
        OperationResult refused = view.invokeOperation("save", OperateOption.create());
        assertFalse(refused.isSuccess());
        assertEquals("请填写“名称”。", lastAction(view, "showErrorNotification"));
        // A refused save returns no pk.
        assertTrue(refused.getSuccessPkIds().isEmpty());

        // A random name keeps this stored record apart from those of earlier runs.
        String name = "v" + UUID.randomUUID();
        view.getModel().setValue("name", name);
        OperationResult saved = view.invokeOperation("save", OperateOption.create());
        assertTrue(saved.isSuccess());
        // The first save of a new bill reports "submitted"; a second save in EDIT status reports
        // "saved".
        assertEquals("提交成功", lastAction(view, "showSuccessNotification"));
        Object pk = saved.getSuccessPkIds().get(0);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, FORM);
        assertEquals(name, stored.getString("name"));
        // qty is stored as 5 even though the test never sets it.
        assertEquals(5, stored.getBigDecimal("qty").intValue());
        // Saving a new bill records a start for this form with the newSubmit trigger.
        assertTrue(started("entityNumber", FORM, pk, "newSubmit"));

        assertEquals(OperationStatus.EDIT, view.getStatus());
        assertTrue(view.invokeOperation("save", OperateOption.create()).isSuccess());
        assertEquals("保存成功", lastAction(view, "showSuccessNotification"));
    }

    @Test
    void saveInUserInputNodeStartsItsProcessesAndRespectsRecordLimit() throws InterruptedException {
        NoCodeBillShowParameter containerParameter = new NoCodeBillShowParameter();
        containerParameter.setFormId("bos_nocode_bill");
        BillView container = new BillView();
        container.initialize(containerParameter);
        // The container page's cache holds a user input node listing two process ids, and the bill
        // is opened with that page as its parent.
        container.getPageCache().put("NoCodeWfNodeUserInput", "{\"triggerProcess\":\"9101,9102\"}");
        NoCodeBillView view = open(containerParameter.getPageId());
        view.getModel().setValue("name", "n");
        view.getModel().setValue("remark", "r");

        // A limit of 0 refuses any save, because the existing count plus one exceeds 0. The
        // property is JVM-wide, so it must be cleared even if an assertion fails.
        System.setProperty("nocode.maxrecords", "0");
        try {
            OperationResult limited = view.invokeOperation("save", OperateOption.create());
            assertFalse(limited.isSuccess());
            assertEquals(ErrorLevel.FatalError, ((ValidationErrorInfo) limited.getAllErrorOrValidateInfo().get(0)).getLevel());
            assertTrue(limited.getSuccessPkIds().isEmpty());
        } finally {
            System.clearProperty("nocode.maxrecords");
        }
        // Without the limit the save succeeds, and each listed id, 9101 and 9102, gets a
        // bizOperate start for the saved pk.
        Object pk = view.invokeOperation("save", OperateOption.create()).getSuccessPkIds().get(0);
        assertTrue(started("modelId", 9101L, pk, "bizOperate"));
        assertTrue(started("modelId", 9102L, pk, "bizOperate"));
    }

    @Test
    void nextSucceedsWithoutSaving() {
        NoCodeBillView view = open(null);
        int actions = view.getClientActions().size();
        // next reports success but saves nothing, queues no client action and leaves the status at
        // ADDNEW.
        OperationResult result = view.invokeOperation("next", OperateOption.create());
        assertTrue(result.isSuccess());
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals(actions, view.getClientActions().size());
        assertEquals(OperationStatus.ADDNEW, view.getStatus());
    }

    @Test
    void newRowInReferencedBillTableIsRefusedInItsThreeCases() {
        NoCodeBillView view = open(null);
        // newgone targets a missing form and newout a form the user has no input permission on;
        // neither adds a row.
        assertFalse(view.invokeOperation("newgone", OperateOption.create()).isSuccess());
        assertEquals("表单不存在，可能已经被删除", lastAction(view, "showErrorNotification"));

        assertFalse(view.invokeOperation("newout", OperateOption.create()).isSuccess());
        assertEquals("权限不足", lastAction(view, "showErrorNotification"));
        assertEquals(0, view.getModel().getEntryRowCount("outtable"));
        // A permission row for nctest_view_ref with canuse and the input item is enough for newout
        // to pass.
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("bos_nocode_perm");
        perm.set("userid", RequestContext.get().getCurrUserId());
        perm.set("formid", "nctest_view_ref");
        perm.set("canuse", true);
        perm.set("funcitems", "view,input");
        SaveServiceHelper.save(new DynamicObject[] {perm});
        assertTrue(view.invokeOperation("newout", OperateOption.create()).isSuccess());

        // newref's table holds a single record, so a second new row is refused and the row count
        // stays at 1.
        assertTrue(view.invokeOperation("newref", OperateOption.create()).isSuccess());
        assertFalse(view.invokeOperation("newref", OperateOption.create()).isSuccess());
        assertEquals("单条模式下最多只能添加一条记录！", lastAction(view, "showErrorNotification"));
        assertEquals(1, view.getModel().getEntryRowCount("reftable"));
    }

    @Test
    void deleteAsksForConfirmationFirst() {
        NoCodeBillView view = open(null);
        FormOperate delete = view.getOperation("delete");
        // delete has the default confirmation type and MessageCallBackType as the sourceName
        // parameter.
        assertEquals(ConfirmTypes.Default, delete.getConfirmTypes());
        assertEquals("MessageCallBackType", delete.getParameter().get("sourceName"));
    }

    @Test
    void severalResultsAreShownMerged() {
        NoCodeBillView view = open(null);
        OperationResult warnings = new OperationResult();
        // When there are only warnings, the messages are joined with semicolons into a tip
        // notification.
        warnings.addErrorInfo(new ValidationErrorInfo("", null, 0, 0, "001", "t", "first", ErrorLevel.Warning));
        warnings.addErrorInfo(new ValidationErrorInfo("", null, 0, 0, "001", "t", "second", ErrorLevel.Warning));
        view.showOperationResult(warnings, "save");
        assertEquals("first;second", lastAction(view, "showTipNotification"));

        // Once an error is present, all messages are joined with line breaks into an error
        // notification.
        warnings.addErrorInfo(new ValidationErrorInfo("", null, 0, 0, "001", "t", "third", ErrorLevel.Error));
        view.showOperationResult(warnings, "save");
        assertEquals("first\nsecond\nthird", lastAction(view, "showErrorNotification"));

        // In a modal view with a long message, the result is shown as a message box with a general
        // failure text instead.
        view.getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
        warnings.addErrorInfo(new ValidationErrorInfo("", null, 0, 0, "001", "t", "a text long enough to pass forty characters", ErrorLevel.Error));
        view.showOperationResult(warnings, "save");
        assertEquals("操作失败", ((Map<?, ?>) lastAction(view, "showMessage")).get("message"));
    }

    @Test
    void setStatusKeepsBillStatusInStep() {
        NoCodeBillView view = open(null);
        // Each OperationStatus that is set is mirrored by the matching BillOperationStatus.
        view.setStatus(OperationStatus.EDIT);
        assertEquals(BillOperationStatus.EDIT, view.getBillStatus());
        view.setStatus(OperationStatus.VIEW);
        assertEquals(BillOperationStatus.VIEW, view.getBillStatus());
        view.setStatus(OperationStatus.ADDNEW);
        assertEquals(BillOperationStatus.ADDNEW, view.getBillStatus());
    }
}
