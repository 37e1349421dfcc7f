/*
 * Resolves aliases with OpenApiAliasHelper. Form and workflow aliases map back to their source
 * ids, and an unknown alias comes back unchanged. Field aliases belonging to one entity are
 * swapped both ways in row maps.
 */
package kd.bos.nocode.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OpenApiAliasHelperTest {
    private final String u = Long.toString(ID.genLongId(), 36);

    /**
     * Saves one alias row. These tests use type "1" for form and workflow aliases, and type "0"
     * with an entity number for field aliases. entityNumber is set only when given.
     */
    private static void alias(String entity, String type, String entityNumber, String source, String alias) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("type", type);
        row.set("source", source);
        row.set("alias", alias);
        if (entityNumber != null) {
            row.set("entityNumber", entityNumber);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    @Test
    void formAndWorkflowAliasesResolveToSourceAndUnknownAliasStaysUnchanged() {
        alias("bos_nc_forminfo_alias", "1", null, "form_" + u, "fa_" + u);
        alias("bos_nc_wfinfo_alias", "1", null, "wf_" + u, "wa_" + u);

        assertEquals("form_" + u, OpenApiAliasHelper.getFormIdByFormAlias("fa_" + u));
        assertEquals("wf_" + u, OpenApiAliasHelper.getWfModelIdByWfModelAlias("wa_" + u));
        assertEquals("none_" + u, OpenApiAliasHelper.getFormIdByFormAlias("none_" + u));
    }

    @Test
    void fieldAliasesOfTheEntityAreReplacedBothWays() {
        String entity = "ent_" + u;
        // Only the first row belongs to this entity. "count" stays as it is because its alias row
        // names another entity.
        alias("bos_nc_forminfo_alias", "0", entity, "amount", "money");
        alias("bos_nc_forminfo_alias", "0", "other_" + u, "qty", "count");
        Map<String, Object> row = new HashMap<>();
        row.put("money", 5);
        row.put("count", 1);

        List<Map<String, Object>> fields = OpenApiAliasHelper.replaceAlias2Field(entity, List.of(row));
        assertEquals(Map.of("amount", 5, "count", 1), fields.get(0));
        // Replacing fields with aliases turns the converted rows back into the original keys.
        assertEquals(Map.of("money", 5, "count", 1), OpenApiAliasHelper.replaceField2Alias(entity, fields).get(0));
    }
}
