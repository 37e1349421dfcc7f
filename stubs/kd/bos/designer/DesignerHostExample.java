package kd.bos.designer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.util.DataRangeCompareUtil;
import kd.bos.nocode.util.FormMetaUtils;
import kd.bos.nocode.util.MenuMetaUtils;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the platform's designer, as a command {@code <appNumber> <form>}: makes the app, the forms {@code <form>}
 * (blank), {@code <form>_c} (custom) and {@code <form>_t} (from {@code <form>} saved as a template), renames the menu of
 * {@code <form>_c} and moves it under that of {@code <form>} (in memory), checks two date ranges; prints each result.
 */
public class DesignerHostExample {

    public static void main(String[] args) {
        if (args.length != 2) {
            System.out.println("usage: DesignerHostExample <appNumber> <formNumber>");
            return;
        }
        String form = args[1];
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        row.set("id", FormMetaUtil.genIdUrlFriendly());
        row.set("number", args[0]);
        row.set("name", args[0]);
        AppMetadata app = FormMetaUtil.createNewAppMeta(row);
        System.out.println("app " + args[0] + ": " + AppMetaServiceHelper.save(app) + " id=" + app.getId());
        create(app, form, null, false);
        create(app, form + "_c", null, true);
        // As the platform's role service would: user 1 (the default nocode.userId) gets the platform-manager row.
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("bos_nocode_perm");
        perm.set("userid", 1L);
        perm.set("formid", "plat");
        perm.set("canmanage", true);
        SaveServiceHelper.save(new DynamicObject[]{perm});
        Map<String, Object> config = new HashMap<>(Map.of("name", "模板 " + form, "users", List.of(Map.of("id", 1))));
        NoCodeTemplateUtil.saveFormTemplate(new HashMap<>(Map.of("bizappid", app.getId(), "id", form, "templateConfig", config)));
        Object tpl = BusinessDataServiceHelper.loadSingle("bos_nocode_templateconfig", "id",
                new QFilter("formid", "=", form).toArray()).getPkValue();
        create(app, form + "_t", tpl, false);

        app = AppMetaServiceHelper.loadAppMetadataById(app.getId(), false);
        Map<String, String> menuOf = new HashMap<>();
        app.getAppMenus().forEach(m -> menuOf.put(m.getFormId(), m.getId()));
        Map<String, Object> move = new HashMap<>(Map.of("id", menuOf.get(form + "_c"), "name", "改名 " + form + "_c",
                "formId", form + "_c", "formNumber", form + "_c", "parentId", menuOf.get(form)));
        for (RestApiSaveItemData r : MenuMetaUtils.executeSave(List.of(move), false, app)) {
            print("menu rename and move", r);
        }
        for (AppMenuElement m : app.getMapMenus().values()) {
            System.out.println("   menu " + m.getId() + " " + m.getName().getLocaleValue() + " form=" + m.getFormId()
                    + " parent=" + m.getParentId() + " seq=" + m.getSeq() + " " + m.getMenuType());
        }
        for (String[] range : new String[][]{{"2024-01-01", "2024-12-31"}, {"2024-12-31", "2024-01-01"}}) {
            FilterItem filter = new FilterItem(form, "datebetween",
                    "[{\"fieldValue\":\"" + range[0] + "\"},{\"fieldValue\":\"" + range[1] + "\"}]");
            System.out.println("date range " + range[0] + ".." + range[1] + ": "
                    + DataRangeCompareUtil.isFilterValueValid2DateRange(filter, form));
        }
    }

    private static void create(AppMetadata app, String number, Object templateId, boolean custom) {
        Map<String, Object> p = new HashMap<>(Map.of("bizappid", app.getId(), "id", number, "name", "表单 " + number,
                "custom", custom, "menuInfo", new HashMap<>(Map.of("parentId", ""))));
        p.put("templateId", templateId);
        RestApiSaveItemData result = new RestApiSaveItemData();
        FormMetaUtils.createModel(p, result);
        print("createModel " + number + (custom ? " custom" : "") + (templateId == null ? "" : " from template " + templateId), result);
    }

    private static void print(String title, RestApiSaveItemData r) {
        System.out.println("== " + title + ": status=" + r.isBillStatus() + " id=" + r.getId() + " number=" + r.getNumber());
        r.getErrors().forEach(e -> System.out.println("   row error " + e.getRowMsg()));
    }
}
