package kd.bos.nocode.express;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 无代码表达式上下文：公式所在的单据数据和调用方参数（如 condition、isFormatDate、parseCustomJsonVariable）
 */
public class NoCodeExpCtx {
    private final DynamicObject dataEntity;
    private final Map<String, Object> customParam = new HashMap<>();

    public NoCodeExpCtx(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
