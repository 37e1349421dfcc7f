/*
 * Maps stored gender codes to enum constants and their localized names. UNKNOWN is the fallback
 * for any code that matches no other constant.
 */
package kd.bos.nocode.constant;

/**
 * 用户性别：库中为编码，显示为名称
 */
public enum Gender {
    MALE("1", new MultiLangEnumBridge("男", "Gender_0", "bos-nocode-core")),
    FEMALE("2", new MultiLangEnumBridge("女", "Gender_1", "bos-nocode-core")),
    UNKNOWN("", new MultiLangEnumBridge("", "Gender_2", "bos-nocode-core"));

    private final String code;
    private final MultiLangEnumBridge name;

    Gender(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    /**
     * An unknown or empty code gives UNKNOWN.
     */
    public static Gender find(Object code) {
        for (Gender gender : values()) {
            // The code is compared as text, so Integer 1 and "1" both give MALE, while null
            // becomes "null" and gives UNKNOWN. UNKNOWN is skipped here so that it is reached only
            // as the fallback.
            if (gender != UNKNOWN && gender.code.equals(String.valueOf(code))) {
                return gender;
            }
        }
        return UNKNOWN;
    }

    public String getEncodeName() {
        // UNKNOWN gives an empty string without any resource lookup.
        return this == UNKNOWN ? "" : name.loadKDString();
    }
}
