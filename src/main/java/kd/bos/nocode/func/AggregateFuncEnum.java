/*
 * Lists the aggregate and comparison function codes, each paired with a display name that is
 * loaded from localized resources when requested.
 */
package kd.bos.nocode.func;

import kd.bos.nocode.constant.MultiLangEnumBridge;

public enum AggregateFuncEnum {
    sum("sum", new MultiLangEnumBridge("求和", "AggregateFuncEnum_0", "bos-nocode-core")),
    max("max", new MultiLangEnumBridge("最大", "AggregateFuncEnum_1", "bos-nocode-core")),
    min("min", new MultiLangEnumBridge("最小", "AggregateFuncEnum_2", "bos-nocode-core")),
    average("average", new MultiLangEnumBridge("平均", "AggregateFuncEnum_3", "bos-nocode-core")),
    count("count", new MultiLangEnumBridge("计数", "AggregateFuncEnum_4", "bos-nocode-core")),
    containsAll("containsAll", new MultiLangEnumBridge("包含", "AggregateFuncEnum_5", "bos-nocode-core")),
    notAllContains("notAllContains", new MultiLangEnumBridge("不包含", "AggregateFuncEnum_6", "bos-nocode-core")),
    disp("disp", new MultiLangEnumBridge("显示值", "AggregateFuncEnum_7", "bos-nocode-core")),
    attachmentFieldSizeFunc("attachmentFieldSizeFunc", new MultiLangEnumBridge("附件大小比较", "AggregateFuncEnum_8", "bos-nocode-core")),
    attachmentFieldTypeFunc("attachmentFieldTypeFunc", new MultiLangEnumBridge("附件类型比较", "AggregateFuncEnum_9", "bos-nocode-core")),
    attachmentFieldEnumEqFunc("attachmentFieldEnumEqFunc", new MultiLangEnumBridge("附件等于存在值比较", "AggregateFuncEnum_10", "bos-nocode-core")),
    pictureFieldNameLikeFunc("pictureFieldNameLikeFunc", new MultiLangEnumBridge("图片字段名称模糊匹配比较", "AggregateFuncEnum_11", "bos-nocode-core")),
     ;


    /**
     * Identifier matched by getByCode; each constant's code equals its own name.
     */
    private final String code;
    private final MultiLangEnumBridge bridge;

    AggregateFuncEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.bridge = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // Loads the name through the bridge on every call rather than caching it.
        return this.bridge.loadKDString();
    }

    /**
     * Matches ignoring case and never fails: "MAX" gives max, while an unknown or null code falls
     * back to sum.
     */
    public static AggregateFuncEnum getByCode(String code){
        for (AggregateFuncEnum value : AggregateFuncEnum.values()) {
            if(value.getCode().equalsIgnoreCase(code)){
                return value;
            }
        }
        return AggregateFuncEnum.sum;
    }
}
