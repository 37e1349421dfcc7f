/*
 * Lists the system service identifiers that may stand in place of a form id, with NONE as the
 * not-found answer.
 */
package kd.bos.nocode.restapi.api.sys;

/**
 * URL 中代替表单标识的系统服务标识
 */
public enum SysServiceFormId {
    COMMON("common"),
    IMAGE("image"),
    ATTACHMENT("attachment"),
    ROLE("role"),
    RULE("rule"),
    FORM_AUTH("form_auth"),
    WFMODEL("wfmodel"),
    WF_CENTER("wf_center"),
    WF_MANAGE("wf_manage"),
    PRINT("print"),
    ADMIN("admin"),
    PLAT("plat"),
    NONE("");

    private final String formId;

    SysServiceFormId(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public static SysServiceFormId parse(String formId) {
        for (SysServiceFormId id : values()) {
            // NONE is excluded from matching and returned only after no other constant matches;
            // case is ignored, so "Form_Auth" gives FORM_AUTH, and null gives NONE.
            if (id != NONE && id.formId.equalsIgnoreCase(formId)) {
                return id;
            }
        }
        return NONE;
    }
}
