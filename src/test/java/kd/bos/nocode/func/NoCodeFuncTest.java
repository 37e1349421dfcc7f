/*
 * Evaluates the disp and count formula functions in two ways: through the no-code expression
 * parser on an opened rt_order view, and by calling them directly with form, field and id
 * arguments. It also checks the error messages these calls raise.
 */
package kd.bos.nocode.func;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.expression.NoCodeCalcExprParser;
import kd.bos.nocode.mvc.NoCodeBillView;
import kd.bos.nocode.rule.NoCodeFormRuleTest;

/**
 * disp and count in formulas on metadata/rt_order.json (referencing rt_customer), and their argument paths.
 */
class NoCodeFuncTest {

    /**
     * When values is not null, it supplies field values to the parser for this one evaluation, as
     * the lqty case below does.
     */
    private static Object eval(IDataModel model, String formula, Map<String, Object> values) {
        return NoCodeCalcExprParser.getExpressionValue(new ExpressionParameter(formula, new RowDataModel("rt_order", model)), values);
    }

    @Test
    void dispShowsFieldOfReferencedRecords() {
        NoCodeBillView view = NoCodeFormRuleTest.open();
        IDataModel model = view.getModel();
        // With no customer set, disp yields empty text; with several ids it yields a list of
        // names.
        assertEquals("", eval(model, "disp(customer.name)", null));
        model.setValue("customer", 1002L);
        assertEquals("Bob", model.getValue("custname3"));
        model.setValue("items", "1002,1003");
        assertEquals(List.of("Bob", "Carol"), eval(model, "disp(items.name)", null));
    }

    @Test
    void countCountsReferencedRecords() {
        IDataModel model = NoCodeFormRuleTest.open().getModel();
        model.setValue("items", "1001,1002,1003");
        assertEquals(3, ((Number) model.getValue("itemcount")).intValue());
        assertEquals(3, eval(model, "count(items.name)", null));
        // A value map that gives a single blank for lines.lqty counts as one, and an empty tags
        // entry counts as zero.
        assertEquals(1, eval(model, "count(lines.lqty)", Map.of("lines.lqty", " ")));
        assertEquals(0, eval(model, "count(tags.score)", null));
    }

    @Test
    void argumentsOutsideNoCodeContext() {
        // Direct calls take the form, then the field, then the ids; the null id is not counted, so
        // three id arguments give 2.
        assertEquals(2, new CountFunc().call("rt_customer", "score", "1001", null, "1002"));
        assertEquals(List.of("Bob", "Carol"), new DispFunc().call("rt_customer", "name", "1002,1003"));
        // A #useStrFormat argument among the ids switches the result from a list to comma-joined
        // text.
        assertEquals("Bob,Carol", new DispFunc().call("rt_customer", "name", "1002", "#useStrFormat", "1003"));

        // A call with only a form and a field, an unknown form, and an unknown field each raise
        // KDBizException with their own message.
        assertEquals("公式错误", assertThrows(KDBizException.class, () -> new CountFunc().call("rt_customer", "score")).getMessage());
        assertEquals("函数引用的表单不存在，确认是否已删除",
                assertThrows(KDBizException.class, () -> new CountFunc().call("rt_nosuch", "score", "1")).getMessage());
        assertEquals("函数引用的属性不存在，确认是否已删除",
                assertThrows(KDBizException.class, () -> new CountFunc().call("rt_customer", "nosuch", "1")).getMessage());
    }
}
