/*
 * String codes for form-rule action types, read through getValue; the two constants give "5" and
 * "6".
 */
package kd.bos.nocode.rule;

/**
 * 表单规则动作类型。1 可编辑、2 锁定、3 隐藏为字段状态（数值越大越不可用），另有必填与非必填。
 */
public enum ActionTypeEnum {
    MustInput("5"),
    NonMustInput("6");

    private final String value;

    ActionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
