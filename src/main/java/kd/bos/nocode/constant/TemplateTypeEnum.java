package kd.bos.nocode.constant;

/** Kinds of no-code templates, as stored in the "type" column of bos_nocode_templateconfig. */
public enum TemplateTypeEnum {
    FORM("form"),
    APP("app");

    private final String code;

    TemplateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
