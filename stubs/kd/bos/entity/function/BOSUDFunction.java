package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;

/** Stand-in for the platform's BOSUDFunction: a formula function, called by its name. */
public interface BOSUDFunction {
    String getName();

    BOSUDFunction getInstance(ExpressionContext expContext);

    Object call(Object... objects);
}
