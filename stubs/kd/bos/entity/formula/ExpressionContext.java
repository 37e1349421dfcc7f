package kd.bos.entity.formula;

/** Stand-in for the platform's ExpressionContext: resolves the variables of a formula by name. */
public abstract class ExpressionContext {
    public abstract Boolean tryGetValue(String key, OutValue<Object> value);
}
