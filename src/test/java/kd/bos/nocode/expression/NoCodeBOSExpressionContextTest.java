/*
 * Checks what a formula expression context built over the rt_order row model returns for
 * reference, multi-reference, entry, text and date fields, and that multi-reference lookups record
 * their source in getVarValMap.
 */
package kd.bos.nocode.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.nocode.rule.NoCodeFormRuleTest;

/**
 * Field values as formulas see them on metadata/rt_order.json.
 */
class NoCodeBOSExpressionContextTest {

    /**
     * tryGetValue writes into the OutValue holder, and the helper returns whatever the holder
     * contains afterwards.
     */
    private static Object get(NoCodeBOSExpressionContext ctx, String key) {
        OutValue<Object> value = new OutValue<>();
        ctx.tryGetValue(key, value);
        return value.get();
    }

    @Test
    void tryGetValueResolvesReferencesAndFormats() throws Exception {
        IDataModel model = NoCodeFormRuleTest.open().getModel();
        NoCodeBOSExpressionContext ctx = new NoCodeBOSExpressionContext(new RowDataModel("rt_order", model));
        model.setValue("customer", 1001L);
        model.setValue("items", "1002,1003");
        model.setValue("memo", "a\r\nb\nc");
        model.setValue("odate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"));
        model.createNewEntryRow("lines");
        model.getEntryEntity("lines").get(0).set("id", 71L);
        model.createNewEntryRow("lines");
        model.getEntryEntity("lines").get(1).set("id", 72L);

        assertEquals("Alice", get(ctx, "customer.name"));
        // A bare reference key gives the id as text, while a dotted key gives the referenced
        // record's field.
        assertEquals("1001", get(ctx, "customer"));
        assertEquals("Bob,Carol", get(ctx, "items.name"));
        // After a multi-reference lookup, the map names the referenced form, the field and the
        // comma-joined ids; the entry lookup below replaces these with the entry row ids.
        assertEquals(Map.of("billEntityId", "rt_customer", "propKey", "name", "mulRefBillValue", "1002,1003"), ctx.getVarValMap());
        assertEquals("71,72", get(ctx, "lines.name_l"));
        assertEquals(Map.of("billEntityId", "rt_customer", "propKey", "name", "mulRefBillValue", "71,72"), ctx.getVarValMap());
        // Line breaks are removed, so a, CR LF, b, LF, c reads as abc, and dates read as
        // yyyy/MM/dd.
        assertEquals("abc", get(ctx, "memo"));
        assertEquals("2024/03/05", get(ctx, "odate"));
    }
}
