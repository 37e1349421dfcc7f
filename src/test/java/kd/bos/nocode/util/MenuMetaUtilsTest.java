/*
 * Saves app menus through MenuMetaUtils and checks the app metadata afterwards. It covers single
 * inserts via saveMenuInfo and batches of inserts or updates via executeSave, including menu ids,
 * parents, sequence numbers, visibility and renaming of the linked form. Each test uses its own
 * app with the unique suffix u.
 */
package kd.bos.nocode.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.id.ID;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

class MenuMetaUtilsTest {
    private final String u = Long.toString(ID.genLongId(), 36);

    private static AppMetadata newApp(String number) {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", FormMetaUtil.genIdUrlFriendly());
        app.set("number", number);
        AppMetadata meta = FormMetaUtil.createNewAppMeta(app);
        AppMetaServiceHelper.save(meta);
        return meta;
    }

    /**
     * Pairs alternating arguments into a map, for example row("a", 1, "b", 2) gives {a=1, b=2}.
     * Keys must be Strings, and an odd argument count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> row(Object... keyValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    @Test
    void insertsGetANewIdAndTheNextSeqUnderTheirParentAndABadParentEndsTheBatch() {
        AppMetadata app = newApp("app_" + u);
        String first = MenuMetaUtils.saveMenuInfo("一", "f1", app, row("parentId", ""));
        // With no parentId, the menu goes under the app id and gets seq 2, after the first menu.
        // enabled false is stored as visibility "false".
        String second = MenuMetaUtils.saveMenuInfo("二", "f2", app, row("enabled", false));
        // With true, the batch inserts rows. The child of the first menu gets seq 1. The row with
        // parent "nope" fails with "parentId有误" and ends the batch, so the third row is never
        // handled and only two results come back.
        List<RestApiSaveItemData> results = MenuMetaUtils.executeSave(List.of(row("name", "子", "parentId", first),
                row("name", "坏", "parentId", "nope"), row("name", "不处理")), true, app);

        // The reloaded copy holds only the two menus written by saveMenuInfo. The batch insert
        // appears only in the in-memory app read below.
        Map<String, AppMenuElement> menus = AppMetaServiceHelper.loadAppMetadataById(app.getId(), false).getMapMenus();
        assertEquals(2, menus.size());
        assertEquals(Short.valueOf((short) 2), menus.get(second).getSeq());
        assertEquals(app.getId(), menus.get(second).getParentId());
        assertEquals("false", menus.get(second).getVisible());
        assertEquals(2, results.size());
        AppMenuElement child = app.getMapMenus().get(results.get(0).getId());
        assertEquals(Short.valueOf((short) 1), child.getSeq());
        assertEquals(first, child.getParentId());
        assertFalse(results.get(1).isBillStatus());
        assertTrue(results.get(1).getErrors().get(0).getRowMsg().iterator().next().startsWith("parentId有误"));
    }

    @Test
    void updatesRenameTheMenuAndItsFormAndSetParentAndSeq() {
        AppMetadata app = newApp("app_" + u);
        String form = "form_" + u;
        // A real form is stored so that renaming its menu can be checked in the form's own
        // metadata.
        MetadataDao.saveDesignerMetadata(JSON.parseObject(("{'id':'$','formmeta':{'Id':'$','Key':'$','Items':[{'_Type_':'NoCodeBillFormAp','Id':'a0','Key':'$'}]},"
                + "'entitymeta':{'Id':'$','Key':'$','Items':[{'_Type_':'NoCodeBillEntity','Id':'e0','Key':'$'}]}}").replace('\'', '"').replace("$", form)));
        // A menu with an empty form id serves as the parent directory for the moved one.
        String parent = MenuMetaUtils.saveMenuInfo("目录", "", app, row("parentId", ""));
        String moved = MenuMetaUtils.saveMenuInfo("旧名", form, app, row("parentId", ""));

        // With false, rows are updates looked up by id. The first moves under the directory and is
        // renamed. The second keeps its parent and takes the explicit seq 9.
        List<RestApiSaveItemData> results = MenuMetaUtils.executeSave(List.of(
                row("id", moved, "name", "新名", "formId", form, "formNumber", form, "parentId", parent),
                row("id", parent, "name", "目录", "seq", 9)), false, app);

        assertTrue(results.get(0).isBillStatus() && results.get(1).isBillStatus());
        assertEquals(2, app.getAppMenus().size());
        AppMenuElement menu = app.getMapMenus().get(moved);
        assertEquals("新名", menu.getName().getLocaleValue());
        assertEquals(parent, menu.getParentId());
        // The moved menu is the first under its new parent, so its seq becomes 1.
        assertEquals(Short.valueOf((short) 1), menu.getSeq());
        assertEquals(Short.valueOf((short) 9), app.getMapMenus().get(parent).getSeq());
        assertEquals(app.getId(), app.getMapMenus().get(parent).getParentId());
        // executeSave changed only the in-memory app, so it is saved here before the stored menus
        // are compared.
        AppMetaServiceHelper.save(app);
        List<AppMenuElement> stored = AppMetaServiceHelper.loadAppMetadataById(app.getId(), false).getAppMenus();
        assertEquals(2, stored.size());
        assertEquals("新名", stored.get(1).getName().getLocaleValue());
        // The rename also reached the form's own designer name, even though the form was never
        // saved in this test.
        Map<String, Object> formMeta = (Map<String, Object>) MetadataDao.loadDesignerMetadata(form, "zh_CN").get("formmeta");
        assertEquals("新名", ((Map<String, Object>) formMeta.get("Name")).get("zh_CN"));
    }
}
