/*
 * Covers how NoCodeTemplateUtil stores and finds template configs. This includes form and app
 * templates with user and org visibility rows, updates by id, lookups by user and org tree,
 * existence and template-app checks, the hidden app for form templates, and the use counter. The
 * whole class runs with the current user granted manage rights on "plat", set once before all
 * tests and removed after. Each test uses the unique suffix u, so its rows can be found singly.
 */
package kd.bos.nocode.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

class NoCodeTemplateUtilTest {
    private final String u = Long.toString(ID.genLongId(), 36);

    /**
     * Runs once before all tests and saves a bos_nocode_perm row that lets the current user manage
     * "plat".
     */
    @BeforeAll
    static void platformManager() {
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("bos_nocode_perm");
        perm.set("userid", RequestContext.get().getCurrUserId());
        perm.set("formid", "plat");
        perm.set("canmanage", true);
        SaveServiceHelper.save(new DynamicObject[]{perm});
    }

    /**
     * Deletes every bos_nocode_perm row with formid "plat", not only the one added before the
     * tests.
     */
    @AfterAll
    static void noLongerPlatformManager() {
        DeleteServiceHelper.delete("bos_nocode_perm", new QFilter("formid", "=", "plat").toArray());
    }

    /**
     * Asserts that exactly one config matches, which relies on values made unique by u, and
     * returns that row.
     */
    private static DynamicObject template(String field, Object value) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("bos_nocode_templateconfig", "id", new QFilter(field, "=", value).toArray());
        assertEquals(1, rows.length);
        return rows[0];
    }

    /**
     * Collects the user or org ids of a template's visibility rows as a set, so order and
     * duplicates do not matter.
     */
    private static Set<Long> visibility(String entity, String field, long templateId) {
        return java.util.Arrays.stream(BusinessDataServiceHelper.load(entity, field, new QFilter("templateid", "=", templateId).toArray()))
                .map(d -> d.getLong(field)).collect(Collectors.toSet());
    }

    /**
     * Saves an app template from the name, app id and the user and org lists (maps with an "id")
     * and returns the map that was passed in.
     */
    private Map<String, Object> appTemplate(String name, String appId, List<Map<String, Object>> users, List<Map<String, Object>> orgs) {
        Map<String, Object> config = new HashMap<>();
        config.put("name", name);
        config.put("appid", appId);
        config.put("users", users);
        config.put("orgs", orgs);
        NoCodeTemplateUtil.saveAppTemplate(config);
        return config;
    }

    @Test
    void saveFormTemplateStoresTheTemplateAndPutsTheFormInTheAppsFirstUnit() {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", FormMetaUtil.genIdUrlFriendly());
        app.set("number", "app_" + u);
        app.set("name", "app " + u);
        AppMetadata appMeta = FormMetaUtil.createNewAppMeta(app);
        AppMetaServiceHelper.save(appMeta);
        Map<String, Object> templateConfig = new HashMap<>();
        templateConfig.put("name", "form template " + u);
        // The user id is given as the string "7" and is stored as the long 7.
        templateConfig.put("users", List.of(Map.of("id", "7")));
        Map<String, Object> content = new HashMap<>();
        content.put("bizappid", appMeta.getId());
        content.put("id", "form_" + u);
        content.put("templateConfig", templateConfig);

        // Saving stores a form-type template for the app in bizappid, with "组织" as its org value
        // and a user row for 7. It also adds a relation row placing the form in the app's first
        // function packet.
        NoCodeTemplateUtil.saveFormTemplate(content);

        DynamicObject tpl = template("formid", "form_" + u);
        assertEquals(NoCodeTemplateUtil.TYPE_FORM, tpl.getString("type"));
        assertEquals(appMeta.getId(), tpl.getString("appid"));
        assertEquals("组织", tpl.getString("org"));
        assertEquals(Set.of(7L), visibility("bos_nocode_tpl_user", "userid", tpl.getLong("id")));
        DynamicObject[] rel = BusinessDataServiceHelper.load("bos_devportal_unitrelform", "bizapp,bizunit,form",
                new QFilter("form", "=", "form_" + u).toArray());
        assertEquals(1, rel.length);
        assertEquals(appMeta.getId(), rel[0].getString("bizapp_id"));
        assertEquals(appMeta.getAppFunctionPackets().get(0).getId(), rel[0].getString("bizunit"));
    }

    @Test
    void saveTemplateUpdatesByIdAndReplacesTheVisibilityRows() {
        // Ids may be given as Integer, String or Long, and all of them end up as long ids in the
        // visibility rows.
        appTemplate("app template " + u, "app_" + u, List.of(Map.of("id", 1), Map.of("id", "2")), List.of(Map.of("id", 100000L)));
        DynamicObject tpl = template("appid", "app_" + u);
        assertEquals(NoCodeTemplateUtil.TYPE_APP, tpl.getString("type"));
        assertEquals(Set.of(1L, 2L), visibility("bos_nocode_tpl_user", "userid", tpl.getLong("id")));
        assertEquals(Set.of(100000L), visibility("bos_nocode_tpl_org", "orgid", tpl.getLong("id")));

        Map<String, Object> update = new HashMap<>();
        update.put("id", tpl.getLong("id"));
        // A name of 60 characters is cut to 47 plus "...", which is 50 characters.
        update.put("name", "x".repeat(60));
        update.put("users", List.of(Map.of("id", 3)));
        NoCodeTemplateUtil.saveTemplate(update);

        DynamicObject updated = template("id", tpl.getLong("id"));
        assertEquals("x".repeat(47) + "...", updated.getString("name"));
        assertEquals("app_" + u, updated.getString("appid"));
        // The update replaces the user rows with {3}. It keeps the appid, which the update does
        // not send, and leaves no org rows, because the update sends no orgs.
        assertEquals(Set.of(3L), visibility("bos_nocode_tpl_user", "userid", tpl.getLong("id")));
        assertEquals(Set.of(), visibility("bos_nocode_tpl_org", "orgid", tpl.getLong("id")));
        // An id that matches no template makes saveTemplate throw RestApiException.
        update.put("id", -1L);
        assertThrows(RestApiException.class, () -> NoCodeTemplateUtil.saveTemplate(update));
    }

    @Test
    void userAndOrgTemplatesFollowTheVisibilityRowsAndTheOrgTree() {
        // Four templates are set up: one visible to the current user, one to another user id (user
        // + 1), one to the root org and one to a new child org of the root.
        long user = RequestContext.get().getCurrUserId();
        long root = OrgUnitServiceHelper.getRootOrgId();
        DynamicObject child = BusinessDataServiceHelper.newDynamicObject("bos_org");
        child.set("number", "org_" + u);
        child.set("name", "org " + u);
        child.set("parent", root);
        SaveServiceHelper.save(new DynamicObject[]{child});
        appTemplate("mine " + u, "mine_" + u, List.of(Map.of("id", user)), List.of());
        appTemplate("other " + u, "other_" + u, List.of(Map.of("id", user + 1)), List.of());
        appTemplate("root " + u, "root_" + u, List.of(), List.of(Map.of("id", root)));
        appTemplate("child " + u, "child_" + u, List.of(), List.of(Map.of("id", child.getLong("id"))));
        long mine = template("appid", "mine_" + u).getLong("id");
        long rootTpl = template("appid", "root_" + u).getLong("id");

        Set<Long> ret = new HashSet<>();
        // Both lookups add into the same caller-owned set. The user lookup finds only the template
        // whose user rows include the current user, and the org lookup adds the root-org template
        // but not the child-org one.
        NoCodeTemplateUtil.getUserTemplates(ret);
        assertTrue(ret.contains(mine));
        assertFalse(ret.contains(template("appid", "other_" + u).getLong("id")));
        NoCodeTemplateUtil.getOrgTemplates(ret);
        assertTrue(ret.contains(rootTpl));
        assertFalse(ret.contains(template("appid", "child_" + u).getLong("id")));
    }

    @Test
    void existIsTemplateAndTemplateCheckGoByNameTypeAndTemplateApps() {
        appTemplate("exists " + u, "tplapp_" + u, List.of(), List.of());

        // exist matches the name together with the type. isTemplate and templateCheck go by app
        // number, and templateCheck throws only for an app that is a template.
        assertTrue(NoCodeTemplateUtil.exist("exists " + u, NoCodeTemplateUtil.TYPE_APP));
        assertFalse(NoCodeTemplateUtil.exist("exists " + u, NoCodeTemplateUtil.TYPE_FORM));
        assertTrue(NoCodeTemplateUtil.isTemplate("tplapp_" + u));
        assertFalse(NoCodeTemplateUtil.isTemplate("plain_" + u));
        RestApiParam param = new RestApiParam(null);
        param.setAppNumber("tplapp_" + u);
        assertThrows(RestApiException.class, () -> NoCodeTemplateUtil.templateCheck(param));
        param.setAppNumber("plain_" + u);
        assertDoesNotThrow(() -> NoCodeTemplateUtil.templateCheck(param));
    }

    @Test
    void queryFormTemplateAppIdCreatesTheHiddenAppOnceThenFindsIt() {
        // The first call returns the id of the "nocode_fromtemplate_app" app in the "nocode"
        // cloud, with its app metadata saved. A second call returns the same id, and only one app
        // with that number exists.
        String id = NoCodeTemplateUtil.queryFormTemplateAppId();

        DynamicObject app = BusinessDataServiceHelper.loadSingle(id, "bos_devportal_bizapp");
        assertEquals("nocode_fromtemplate_app", app.getString("number"));
        assertEquals("nocode", app.getDynamicObject("bizcloud").getString("number"));
        assertNotNull(AppMetaServiceHelper.loadAppMetadataById(id, false));
        assertEquals(id, NoCodeTemplateUtil.queryFormTemplateAppId());
        assertEquals(1, BusinessDataServiceHelper.load("bos_devportal_bizapp", "id",
                new QFilter("number", "=", "nocode_fromtemplate_app").toArray()).length);
    }

    @Test
    void addUseTimesRaisesTheStoredCountByOne() {
        appTemplate("used " + u, "used_" + u, List.of(), List.of());
        DynamicObject tpl = template("appid", "used_" + u);
        assertEquals(0, tpl.getInt("frequency"));

        // A numeric id raises the count by one. A non-numeric id does not throw and changes
        // nothing, so the count ends at 1.
        NoCodeTemplateUtil.addUseTimes(String.valueOf(tpl.getLong("id")));
        NoCodeTemplateUtil.addUseTimes("not a number");

        assertEquals(1, template("appid", "used_" + u).getInt("frequency"));
    }
}
