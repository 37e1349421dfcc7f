/*
 * Holds a map of caller parameters; getCustomParam returns the map itself, so callers write it
 * directly.
 */
package kd.bos.nocode.express;

import java.util.HashMap;
import java.util.Map;

/**
 * 无代码表达式上下文：调用方参数（如 condition、isFormatDate、parseCustomJsonVariable）
 */
public class NoCodeExpCtx {
    private final Map<String, Object> customParam = new HashMap<>();

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
