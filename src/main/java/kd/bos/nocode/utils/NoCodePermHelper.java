/*
 * Answers no-code permission and share questions for the current user. Every call loads that
 * user's bos_nocode_perm rows afresh through loadPerms, and share rows are loaded by share id.
 * Nothing is cached, so a permission saved mid-session applies to the next check. Each check scans
 * the rows with its own mix of plat, app admin and form-specific grants.
 */
package kd.bos.nocode.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 无代码的权限与分享。权限记录（bos_nocode_perm）按用户给出：表单 plat 上的管理权为平台管理员，
 * 应用内表单 admin 上的管理权为应用管理员，其它为某表单的使用权、管理权与功能项（逗号分隔）。
 * 分享记录（bos_nocode_share）以分享标识指向一张表单，启用且未过期时有效。
 */
public class NoCodePermHelper {
    private static final String PERM_ENTITY = "bos_nocode_perm";
    private static final String SHARE_ENTITY = "bos_nocode_share";
    private static final String PLAT = "plat";
    private static final String APP_ADMIN = "admin";

    private NoCodePermHelper() {
    }

    public static boolean isValidShareId(String shareId) {
        return isValidShareId(shareId, null);
    }

    /** formId 不为空时，分享还须指向该表单 */
    public static boolean isValidShareId(String shareId, String formId) {
        if (StringUtils.isBlank(shareId)) {
            return false;
        }
        DynamicObject[] shares = BusinessDataServiceHelper.load(SHARE_ENTITY, "shareid,formid,enable,expiretime",
                new QFilter("shareid", "=", shareId.trim()).toArray());
        // One current time is used for all rows; a share with no expiry time never expires.
        Date now = new Date();
        return Arrays.stream(shares).anyMatch(s -> s.getBoolean("enable")
                && (s.getDate("expiretime") == null || s.getDate("expiretime").after(now))
                && (formId == null || formId.equalsIgnoreCase(s.getString("formid"))));
    }

    /** 当前用户对表单的权限，一行：use、manage */
    public static Map<String, Object> getPermRow(String appNumber, String formId) {
        boolean manage = false;
        boolean use = false;
        for (DynamicObject p : loadPerms()) {
            String permForm = p.getString("formid");
            // && binds tighter than ||, so admin is either a plat row or an admin row of this
            // appNumber.
            boolean admin = PLAT.equals(permForm) || APP_ADMIN.equals(permForm) && Objects.equals(appNumber, p.getString("appid"));
            // For example, a plat row with canmanage gives manage and use, a row for formId with
            // only canuse gives use, and an admin row of another app is skipped.
            if (admin && p.getBoolean("canmanage") || Objects.equals(formId, permForm)) {
                manage |= p.getBoolean("canmanage");
                // Manage implies use.
                use |= p.getBoolean("canuse") || p.getBoolean("canmanage");
            }
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("use", use);
        row.put("manage", manage);
        return row;
    }

    public static void verifyPlatManage() {
        // Only a plat row with canmanage passes; an app admin row does not.
        boolean platManager = Arrays.stream(loadPerms())
                .anyMatch(p -> PLAT.equals(p.getString("formid")) && p.getBoolean("canmanage"));
        if (!platManager) {
            throw new RestApiException(403, ResManager.loadKDString("没有平台管理权限", "NoCodePermHelper_0",
                    "bos-nocode-core"));
        }
    }

    /** 有表单的管理权、平台或其应用的管理权，或有使用权且功能项含该项时为 true */
    public static boolean checkFuncPermInNoCode(FuncPermItemEnum item, String entityId) {
        String formId = NcEntityTypeUtil.getRealBillEntityNumber(entityId);
        for (DynamicObject p : loadPerms()) {
            String permForm = p.getString("formid");
            // Manage on plat or on this exact form returns true at once, whatever the item; app
            // admin rows are not considered here.
            if (p.getBoolean("canmanage") && (PLAT.equals(permForm) || formId.equals(permForm))) {
                return true;
            }
            // Otherwise, use on the form needs the item name, such as input, in funcitems:
            // "view,input" allows input but not delete. Matching is exact, so spaces around the
            // commas prevent a match.
            if (formId.equals(permForm) && p.getBoolean("canuse") && StringUtils.isNotBlank(p.getString("funcitems"))
                    && Arrays.asList(p.getString("funcitems").split(",")).contains(String.valueOf(item))) {
                return true;
            }
        }
        return false;
    }

    private static DynamicObject[] loadPerms() {
        // Rows are filtered by the current user id taken from the request context.
        return BusinessDataServiceHelper.load(PERM_ENTITY, "userid,appid,formid,canuse,canmanage,funcitems",
                new QFilter("userid", "=", RequestContext.get().getCurrUserId()).toArray());
    }
}
