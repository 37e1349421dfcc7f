/*
 * Each constant pairs the id stored in a filter condition with its operator text.
 * NoCodeFilterMetadata indexes these pairs by id, in declaration order, so that a saved id can be
 * turned back into its operator.
 */
package kd.bos.nocode.ext.constant;

/**
 * 过滤条件的比较方式：id 为过滤条件中保存的值，operate 为对应的运算符。
 */
public enum CompareTypeEnum {
    EQUAL("equal", "="),
    NOT_EQUAL("notequal", "<>"),
    GREATER("gt", ">"),
    GREATER_EQUAL("ge", ">="),
    LESS("lt", "<"),
    LESS_EQUAL("le", "<="),
    LIKE("like", "like"),
    NOT_LIKE("notlike", "not like"),
    IN("in", "in"),
    NOT_IN("notin", "ni"),
    IS_NULL("isnull", "is null"),
    IS_NOT_NULL("notnull", "is not null"),
    /**
     * The two date constants compare against a range value.
     */
    DATE_BETWEEN("datebetween", "between"),
    DATE_NOT_BETWEEN("datenotbetween", "not between");

    private final String id;
    private final String operate;

    CompareTypeEnum(String id, String operate) {
        this.id = id;
        this.operate = operate;
    }

    public String getId() {
        return id;
    }

    public String getOperate() {
        return operate;
    }
}
