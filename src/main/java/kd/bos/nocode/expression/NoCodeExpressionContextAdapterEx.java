package kd.bos.nocode.expression;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.express.NoCodeExpCtx;

/**
 * 单据数据上的表达式上下文（流程、消息通知）：变量为单据字段，引用字段取所引用记录的 id
 */
public class NoCodeExpressionContextAdapterEx extends ExpressionContext {
    private final NoCodeExpCtx ncCtx;
    private final WfConsts.ExpressionCtxType ctxType;

    public NoCodeExpressionContextAdapterEx(NoCodeExpCtx ncCtx, WfConsts.ExpressionCtxType ctxType) {
        this.ncCtx = ncCtx;
        this.ctxType = ctxType;
    }

    public NoCodeExpCtx getNcCtx() {
        return ncCtx;
    }

    public WfConsts.ExpressionCtxType getCtxType() {
        return ctxType;
    }

    @Override
    public Boolean tryGetValue(String key, OutValue<Object> value) {
        DynamicObject dataEntity = ncCtx.getDataEntity();
        if (dataEntity == null || (key.indexOf('.') == -1 && !dataEntity.containsProperty(key))) {
            return false;
        }
        Object val = dataEntity.get(key);
        if (val instanceof DynamicObject) {
            val = ((DynamicObject) val).getPkValue();
        } else if (val instanceof DynamicObjectCollection) {
            val = ((DynamicObjectCollection) val).stream().map(DynamicObject::getPkValue).map(String::valueOf)
                    .collect(Collectors.joining(","));
        }
        value.set(val);
        return true;
    }
}
