/*
 * Provides a single shared instance, built when the class loads, that maps each CompareTypeEnum id
 * to a CompareType. The map is filled in enum order by the constructor and is not changed after
 * that.
 */
package kd.bos.nocode.ext.metadata.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.nocode.ext.constant.CompareTypeEnum;

/**
 * 无代码过滤元数据：按 id 提供比较方式。
 */
public class NoCodeFilterMetadata {
    private static final NoCodeFilterMetadata INSTANCE = new NoCodeFilterMetadata();

    private final Map<String, CompareType> compareTypes = new LinkedHashMap<>();

    private NoCodeFilterMetadata() {
        for (CompareTypeEnum type : CompareTypeEnum.values()) {
            compareTypes.put(type.getId(), new CompareType(type.getId(), type.getOperate()));
        }
    }

    public static NoCodeFilterMetadata get() {
        return INSTANCE;
    }

    public CompareType getCompareTypeById(String id) {
        // An id that no constant uses, or null, gives null.
        return compareTypes.get(id);
    }
}
