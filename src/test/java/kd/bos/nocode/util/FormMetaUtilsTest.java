/*
 * Creates forms through FormMetaUtils.createModel and checks what gets stored: designer metadata,
 * app-unit relation rows and app menus. It covers blank forms, custom forms and copies of a
 * template, and it shows that a number already in use fails its row without adding a menu. Each
 * test creates its own app, and every number carries the unique suffix u, so runs do not collide
 * with stored data.
 */
package kd.bos.nocode.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FormMetaUtilsTest {
    /**
     * Base-36 text of a freshly generated long id, appended to every number these tests create.
     */
    private final String u = Long.toString(ID.genLongId(), 36);

    /**
     * Builds a bizapp object with a URL-friendly id, turns it into app metadata and saves it.
     * Callers use the returned metadata for its id, function packets and menus.
     */
    static AppMetadata newApp(String number) {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", FormMetaUtil.genIdUrlFriendly());
        app.set("number", number);
        app.set("name", number);
        AppMetadata meta = FormMetaUtil.createNewAppMeta(app);
        AppMetaServiceHelper.save(meta);
        return meta;
    }

    /**
     * createModel reports through the result object it is given. isBillStatus() true means the row
     * was saved, and false means the errors hold the row message.
     */
    private static RestApiSaveItemData create(Map<String, Object> parameters) {
        RestApiSaveItemData result = new RestApiSaveItemData();
        FormMetaUtils.createModel(parameters, result);
        return result;
    }

    /**
     * custom is put only when non-null, so a template copy sends no custom key at all. The menu
     * info always carries an empty parentId.
     */
    private static Map<String, Object> params(String appId, String number, Object templateId, Boolean custom) {
        Map<String, Object> p = new HashMap<>();
        p.put("bizappid", appId);
        p.put("id", number);
        p.put("name", "表单 " + number);
        p.put("templateId", templateId);
        if (custom != null) {
            p.put("custom", custom);
        }
        p.put("menuInfo", new HashMap<>(Map.of("parentId", "")));
        return p;
    }

    /**
     * Returns the Items list of one designer section, such as "entitymeta". The casts are
     * unchecked.
     */
    private static List<Map<String, Object>> items(Map<String, Object> doc, String meta) {
        return (List<Map<String, Object>>) ((Map<String, Object>) doc.get(meta)).get("Items");
    }

    @Test
    void blankAndCustomModelsAreSavedWithTheirAppRelationAndMenu() {
        AppMetadata app = newApp("app_" + u);
        // A non-custom form gets a NoCodeBillEntity root with table name "t_nc_" plus its number.
        // A custom form gets no TableName.
        assertTrue(create(params(app.getId(), "nc_" + u, null, false)).isBillStatus());
        assertTrue(create(params(app.getId(), "cu_" + u, null, true)).isBillStatus());

        Map<String, Object> root = items(MetadataDao.loadDesignerMetadata("nc_" + u, "zh_CN"), "entitymeta").get(0);
        assertEquals("NoCodeBillEntity", root.get("_Type_"));
        assertEquals("t_nc_nc_" + u, root.get("TableName"));
        Map<String, Object> custom = items(MetadataDao.loadDesignerMetadata("cu_" + u, "zh_CN"), "entitymeta").get(0);
        assertNull(custom.get("TableName"));
        // Both new forms get a relation row tying them to the app's first function packet.
        DynamicObject[] rel = BusinessDataServiceHelper.load("bos_devportal_unitrelform", "bizapp,bizunit,form",
                new QFilter("form", "in", List.of("nc_" + u, "cu_" + u)).toArray());
        assertEquals(2, rel.length);
        assertEquals(app.getAppFunctionPackets().get(0).getId(), rel[0].getString("bizunit"));
        AppMetadata saved = AppMetaServiceHelper.loadAppMetadataById(app.getId(), false);
        // One menu is added per created form. The second, for the custom form, has menu type
        // "custom" and takes the form's name.
        assertEquals(2, saved.getAppMenus().size());
        assertEquals("custom", saved.getAppMenus().get(1).getMenuType());
        assertEquals("表单 cu_" + u, saved.getAppMenus().get(1).getName().getLocaleValue());
    }

    @Test
    void aTemplateCopyKeepsTheFieldsAndGetsTheRulesButNotTheTable() {
        AppMetadata app = newApp("app_" + u);
        String source = "tpl_" + u;
        // The template source is written with single quotes, which are swapped for double quotes,
        // and "$" is replaced by the source number. It is marked IsTemplate, owns table
        // t_nc_<source> and has one rule.
        MetadataDao.saveDesignerMetadata(JSON.parseObject(("{'id':'$','formmeta':{'Id':'$','Key':'$','Items':["
                + "{'_Type_':'NoCodeBillFormAp','Id':'a0','Key':'$'},{'_Type_':'FieldAp','Id':'f1','Key':'title','ParentId':'a0','FieldId':'f1'}]},"
                + "'entitymeta':{'Id':'$','Key':'$','Items':[{'_Type_':'NoCodeBillEntity','Id':'e0','Key':'$','TableName':'t_nc_$','IsTemplate':true},"
                + "{'_Type_':'NoCodeTextField','Id':'f1','Key':'title','ParentId':'e0','FieldName':'ftitle'}]},"
                + "'rules':[{'id':'r1','ruleType':'0','depFldKeys':'title'}]}").replace('\'', '"').replace("$", source)));
        // The template config row points at the source form, and its primary key is passed below
        // as templateId.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bos_nocode_templateconfig");
        config.set("formid", source);
        SaveServiceHelper.save(new DynamicObject[]{config});

        assertTrue(create(params(app.getId(), "copy_" + u, config.getPkValue(), null)).isBillStatus());

        Map<String, Object> copy = MetadataDao.loadDesignerMetadata("copy_" + u, "zh_CN");
        List<Map<String, Object>> entityItems = items(copy, "entitymeta");
        // The copy gets its own table and key and loses the IsTemplate flag. Its field keeps
        // FieldName "ftitle", and its single rule keeps its dependency but gets a new id.
        assertEquals("t_nc_copy_" + u, entityItems.get(0).get("TableName"));
        assertNull(entityItems.get(0).get("IsTemplate"));
        assertEquals("copy_" + u, entityItems.get(0).get("Key"));
        assertEquals("ftitle", entityItems.get(1).get("FieldName"));
        List<Map<String, Object>> rules = (List<Map<String, Object>>) copy.get("rules");
        assertEquals(1, rules.size());
        assertEquals("title", rules.get(0).get("depFldKeys"));
        assertNotEquals("r1", rules.get(0).get("id"));
    }

    @Test
    void aNumberInUseIsTheRowErrorAndNothingElseIsSaved() {
        AppMetadata app = newApp("app_" + u);
        assertTrue(create(params(app.getId(), "dup_" + u, null, false)).isBillStatus());

        // A second form with the same number fails. The row message names the number, and the menu
        // count stays 1, so no menu is added for the failed row.
        RestApiSaveItemData again = create(params(app.getId(), "dup_" + u, null, false));

        assertFalse(again.isBillStatus());
        assertTrue(again.getErrors().get(0).getRowMsg().iterator().next().contains("dup_" + u));
        assertEquals(1, AppMetaServiceHelper.loadAppMetadataById(app.getId(), false).getAppMenus().size());

        assertTrue(create(params(app.getId(), "cu_" + u, null, true)).isBillStatus());
        RestApiSaveItemData custom = create(params(app.getId(), "cu_" + u, null, true));
        assertFalse(custom.isBillStatus());
        // For a custom form, the message starts with the fixed "already exists" text around the
        // number, followed by the storage layer's duplicate-entry text. The count of 2 comes from
        // the two successful creations.
        assertTrue(custom.getErrors().get(0).getRowMsg().iterator().next().startsWith("该表单编码【cu_" + u + "】已存在Duplicate entry"));
        assertEquals(2, AppMetaServiceHelper.loadAppMetadataById(app.getId(), false).getAppMenus().size());
    }
}
