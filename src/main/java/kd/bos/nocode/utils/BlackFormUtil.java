/*
 * Classifies forms from their designer metadata. A form whose document loads but has no
 * NoCodeBillFormAp item counts as a platform form. isBlackBill also blocks forms that belong to
 * another app. A blank id or a failed load gives a null document, so such forms are never treated
 * as platform forms.
 */
package kd.bos.nocode.utils;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetadataDao;

/**
 * 表单黑名单：平台自带的表单（非零代码设计）及其他应用的表单不能被零代码表单改写
 */
public class BlackFormUtil {

    /**
     * A form made in the platform's own designer: its document has no no-code form element.
     */
    public static boolean isCosmicForm(String formId) {
        Map<String, Object> document = load(formId);
        if (document == null) {
            // A form that cannot be loaded is not counted as a platform form.
            return false;
        }
        Object formMeta = document.get("formmeta");
        Object items = formMeta instanceof Map ? ((Map<?, ?>) formMeta).get("Items") : null;
        // If formmeta or its Items list is missing, the loop is skipped and the form counts as a
        // platform form.
        if (items instanceof List) {
            for (Object item : (List<?>) items) {
                if (item instanceof Map && "NoCodeBillFormAp".equals(((Map<?, ?>) item).get("_Type_"))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A platform form, or a form of another app than appId.
     */
    public static boolean isBlackBill(String formId, String appId) {
        if (isCosmicForm(formId)) {
            return true;
        }
        Map<String, Object> document = load(formId);
        Object formMeta = document == null ? null : document.get("formmeta");
        Object bizAppId = formMeta instanceof Map ? ((Map<?, ?>) formMeta).get("BizappId") : null;
        // A blank appId, or a form with no BizappId, gives false. Example: appId "a1" against
        // BizappId "b2" gives true, and "a1" against "a1" gives false.
        return StringUtils.isNotBlank(appId) && bizAppId != null && !appId.equals(String.valueOf(bizAppId));
    }

    private static Map<String, Object> load(String formId) {
        if (StringUtils.isBlank(formId)) {
            return null;
        }
        try {
            return MetadataDao.loadDesignerMetadata(formId, RequestContext.get().getLang());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
