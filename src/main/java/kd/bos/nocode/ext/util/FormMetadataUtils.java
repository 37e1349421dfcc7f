/*
 * Static helpers on the designer metadata document of a form, loaded in the request language. They
 * check that a form exists, rename the form and entity parts with their root items and save the
 * whole document, and delete a form's document together with its app relation, reference-table
 * rows and app menus.
 */
package kd.bos.nocode.ext.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 表单设计元数据工具：是否存在、改名、删除。
 */
public class FormMetadataUtils {
    private static final String ITEMS = "Items";
    private static final String NAME = "Name";

    /**
     * Static helpers only, so no instances are made.
     */
    private FormMetadataUtils() {
    }

    /** A document without a form part (an entity alone, such as bos_nocode_share) is no form. */
    public static boolean existByFormNumber(String number) {
        // A blank number is never loaded and gives false.
        Map<String, Object> content = StringUtils.isNotBlank(number) ? load(number) : null;
        return content != null && content.get("formmeta") != null;
    }

    /**
     * Renames the form, its entity and their root items. A custom form (menuType "custom") keeps its entity's name.
     */
    public static void setFormName(String formId, LocaleString name, String menuType) {
        Map<String, Object> content = load(formId);
        // When no document exists, nothing is renamed or saved.
        if (content == null) {
            return;
        }
        // The same copied map is put into every renamed place, so all of them share one name map.
        Map<String, Object> nameMap = new LinkedHashMap<>(name);
        rename((Map<String, Object>) content.get("formmeta"), nameMap);
        // Any menuType other than "custom", null included, also renames the entity part.
        if (!"custom".equals(menuType)) {
            rename((Map<String, Object>) content.get("entitymeta"), nameMap);
        }
        // The whole document is saved at once, with the form and entity parts renamed together.
        MetadataDao.saveDesignerMetadata(content);
    }

    /**
     * Deletes the form's document, its app relation and referenced-table rows, and the app's menus opening it.
     */
    public static void deleteForm(String formId, String appId) {
        MetadataDao.deleteDesignerMetadata(formId);
        DeleteServiceHelper.delete("bos_devportal_unitrelform", new QFilter[]{new QFilter("form", "=", formId)});
        DeleteServiceHelper.delete("bos_nc_reftable", new QFilter[]{new QFilter("formid", "=", formId)});
        // A blank appId skips the menu cleanup, and so does an app that fails to load.
        AppMetadata app = StringUtils.isBlank(appId) ? null : AppMetaServiceHelper.loadAppMetadataById(appId, false);
        // removeIf returns true only when a menu was removed, so the app is saved only if it
        // changed.
        if (app != null && app.getAppMenus().removeIf(m -> formId.equals(m.getFormId()))) {
            AppMetaServiceHelper.save(app);
        }
    }

    private static void rename(Map<String, Object> meta, Map<String, Object> name) {
        // A missing part, such as a document without entitymeta, is skipped.
        if (meta == null) {
            return;
        }
        meta.put(NAME, name);
        for (Map<String, Object> item : (List<Map<String, Object>>) meta.getOrDefault(ITEMS, Collections.emptyList())) {
            // Only items with a blank ParentId are renamed. Nested items keep their names.
            if (StringUtils.isBlank(item.get("ParentId"))) {
                item.put(NAME, name);
            }
        }
    }

    private static Map<String, Object> load(String formId) {
        return MetadataDao.loadDesignerMetadata(formId, RequestContext.get().getLang());
    }
}
