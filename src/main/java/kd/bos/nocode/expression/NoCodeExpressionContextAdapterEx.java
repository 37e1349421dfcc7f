/*
 * Base for expression contexts that carry a NoCodeExpCtx and a context type. Both are fixed at
 * construction and only exposed by getters; subclasses supply the rest of ExpressionContext.
 */
package kd.bos.nocode.expression;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.express.NoCodeExpCtx;

/**
 * 单据数据上的表达式上下文（流程、消息通知），由平台的流程与消息通知按其变量取值方式实现
 */
public abstract class NoCodeExpressionContextAdapterEx extends ExpressionContext {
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
}
