/*
 * Immutable pair of a comparison id and its operator text, built by NoCodeFilterMetadata from each
 * CompareTypeEnum constant.
 */
package kd.bos.nocode.ext.metadata.entity.filter;

/**
 * 过滤元数据中的一种比较方式。
 */
public class CompareType {
    private final String id;
    private final String operate;

    public CompareType(String id, String operate) {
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
