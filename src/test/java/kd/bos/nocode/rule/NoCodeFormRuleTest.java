/*
 * Drives the rules of the rt_order form through a live bill view and checks what they leave
 * behind. Each test calls open() for a fresh view, then changes values through its data model. It
 * then reads back computed field values, the setControlState client actions or the page-cache maps
 * the rules fill. Every test gets its own view and model, so values set in one test never reach
 * another.
 */
package kd.bos.nocode.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.nocode.NoCodeBillShowParameter;
import kd.bos.nocode.mvc.NoCodeBillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Form rules and formula rules of the designer document metadata/rt_order.json, run through a view.
 */
public class NoCodeFormRuleTest {

    /**
     * initialize must come before loadData, because loading needs the form id taken from the show
     * parameter. Each call builds a new view with freshly loaded data.
     */
    public static NoCodeBillView open() {
        NoCodeBillShowParameter parameter = new NoCodeBillShowParameter();
        parameter.setFormId("rt_order");
        NoCodeBillView view = new NoCodeBillView();
        view.initialize(parameter);
        view.loadData();
        return view;
    }

    /**
     * Keeps only the client actions whose "action" is "setControlState" and returns their "param"
     * payloads in queue order. The tests read the list as it grows: one entry after loading, and a
     * second entry appears once a rule fires.
     */
    static List<Object> controlStates(NoCodeBillView view) {
        return view.getClientActions().stream().filter(a -> "setControlState".equals(a.get("action")))
                .map(a -> a.get("param")).collect(Collectors.toList());
    }

    @Test
    void formRuleSetsStatesOfFieldsAndContainers() {
        NoCodeBillView view = open();
        // Loading fires exactly one state batch, which sets field code to state "2".
        assertEquals(List.of(List.of(Map.of("k", "code", "v", "2"))), controlStates(view));
        // Setting "low" matches no state rule, so the list still holds only the batch from
        // loading.
        view.getModel().setValue("level", "low");
        assertEquals(1, controlStates(view).size());

        // "high" adds a second batch that covers a container (grp) as well as fields. Its entries
        // keep the rule's order: grp and remark get "1", and amount gets "5".
        view.getModel().setValue("level", "high");
        assertEquals(List.of(Map.of("k", "grp", "v", "1"), Map.of("k", "remark", "v", "1"), Map.of("k", "amount", "v", "5")),
                controlStates(view).get(1));
        // The cache values are JSON text and are checked by substring, so only the presence of
        // each key/value pair is verified.
        assertTrue(view.getPageCache().get("nocodefieldstatemap").contains("\"grp\":\"1\""));
        assertTrue(view.getPageCache().get("nocodefieldrequiredmap").contains("\"amount\":\"5\""));
    }

    @Test
    void headFormulaComputesAmount() {
        IDataModel model = open().getModel();
        // Price is given as the string "2.5" and qty as the integer 4, so 2.5 × 4 gives 10.
        // compareTo ignores scale, so 10 and 10.00 both pass.
        model.setValue("price", "2.5");
        model.setValue("qty", 4);
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) model.getValue("amount")));
    }

    @Test
    void tableFormulaComputesRowsAndTotal() {
        IDataModel model = open().getModel();
        model.createNewEntryRow("lines");
        // Row 0: 3 × 2 = 6. Row 1: 1.5 × 4 = 6. The head total sums the row subtotals, 6 + 6 = 12.
        model.setValue("lprice", 3, 0);
        model.setValue("lqty", 2, 0);
        model.createNewEntryRow("lines");
        model.setValue("lprice", "1.5", 1);
        model.setValue("lqty", 4, 1);
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) model.getValue("lsubtotal", 0)));
        assertEquals(0, new BigDecimal("12").compareTo((BigDecimal) model.getValue("total")));
        // a change of the table's reference resets its rows
        model.getEntryEntity("lines").get(1).set("lsubtotal", 0);
        // Row 1's subtotal was zeroed directly on the row object, outside the model. Getting 6
        // back after the reference change shows that the rows are recomputed, not just kept.
        model.setValue("items", "1002");
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) model.getValue("lsubtotal", 1)));
    }

    @Test
    void formulasOverAMissingReferencedRecordGiveNoValue() {
        IDataModel model = open().getModel();
        model.createNewEntryRow("lines");
        // Two referenced ids produce a comma-joined list of names, both in the head field and in
        // the row field.
        model.setValue("items", "1002,1003");
        assertEquals("Bob,Carol", model.getValue("itemnames"));
        assertEquals("Bob,Carol", model.getValue("name_l", 0));
        // No record has id 9999, so both formulas yield null rather than keeping the old names.
        model.setValue("items", "9999");
        assertEquals(null, model.getValue("itemnames"));
        assertEquals(null, model.getValue("name_l", 0));
    }

    @Test
    void queryFormRuleFillsFieldsFromFoundRecord() {
        IDataModel model = open().getModel();
        // The query rule looks up custno "C001" and fills both the name and the customer reference
        // (id 1001).
        model.setValue("custno", "C001");
        assertEquals("Alice", model.getValue("custname"));
        assertEquals(1001L, ((DynamicObject) model.getValue("customer")).getPkValue());
        // When the lookup finds nothing, the earlier values stay, unlike the formulas above, which
        // clear to null.
        model.setValue("custno", "none");
        assertEquals("Alice", model.getValue("custname"));
    }

    @Test
    void relationFormRuleCopiesReferencedRecord() {
        IDataModel model = open().getModel();
        // Picking customer 1003 copies its name into custname2 and the record itself into
        // custref2.
        model.setValue("customer", 1003L);
        assertEquals("Carol", model.getValue("custname2"));
        assertEquals(1003L, ((DynamicObject) model.getValue("custref2")).getPkValue());
    }

    @Test
    void relationFormRuleCopiesAnAttachmentOfTheRelatedRecordIntoTableRows() {
        // The chain is built bottom-up, each record saved before the next one refers to it:
        // attachment, then a mentor customer with that attachment in its att rows, then a customer
        // whose mentor is that record.
        DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        att.set("name", "cv.pdf");
        SaveServiceHelper.save(new DynamicObject[]{att});
        DynamicObject mentor = BusinessDataServiceHelper.newDynamicObject("rt_customer");
        DynamicObjectCollection rows = mentor.getDynamicObjectCollection("att");
        rows.add(rows.getDynamicObjectType().createInstance());
        rows.get(0).set("fbasedataid", att);
        SaveServiceHelper.save(new DynamicObject[]{mentor});
        DynamicObject customer = BusinessDataServiceHelper.newDynamicObject("rt_customer");
        customer.set("mentor", mentor);
        SaveServiceHelper.save(new DynamicObject[]{customer});

        IDataModel model = open().getModel();
        model.createNewEntryRow("lines");
        // Customer 1002 has no mentor with an attachment, so the row field stays null.
        model.setValue("customer", 1002L);
        assertEquals(null, model.getValue("name_l", 0));
        // The rule follows customer → mentor → att and writes the attachment's name into row 0.
        model.setValue("customer", customer.getPkValue());
        assertEquals("cv.pdf", model.getValue("name_l", 0));
    }

    @Test
    void relationFormRuleWritesMatchingIdsToMultiReference() {
        IDataModel model = open().getModel();
        // The multi-reference field receives the matching record ids as a comma-separated string;
        // here only "1003" matches.
        model.setValue("customer", 1001L);
        assertEquals("1003", model.getValue("tags"));
    }
}
