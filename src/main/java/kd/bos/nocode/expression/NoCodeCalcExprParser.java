/*
 * Evaluates a formula against one row of a data model. The row context is set from the parameter,
 * and FormulaEngine then runs the expression with a NoCodeBOSExpressionContext built over that
 * same model.
 */
package kd.bos.nocode.expression;

import java.util.Map;

import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.FormulaEngine;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.nocode.func.CountFunc;
import kd.bos.nocode.func.CosmicTokenFunc;
import kd.bos.nocode.func.DispFunc;

/**
 * 无代码公式计算：字段按 NoCodeBOSExpressionContext 取值，注册无代码函数
 */
public class NoCodeCalcExprParser {

    static {
        // The three functions are registered once, when the class is first initialized, before any
        // evaluation here runs.
        FormulaEngine.registerFunction(new DispFunc());
        FormulaEngine.registerFunction(new CountFunc());
        FormulaEngine.registerFunction(new CosmicTokenFunc());
    }

    public static Object getExpressionValue(ExpressionParameter parameter) {
        return getExpressionValue(parameter, null);
    }

    /**
     * values, keyed as the formula names the fields, take the place of the model's values.
     */
    public static Object getExpressionValue(ExpressionParameter parameter, Map<String, Object> values) {
        RowDataModel rowDataModel = parameter.getRowDataModel();
        // The row context has to be set before execute, because the context passed to execute
        // wraps this same model.
        rowDataModel.setRowContext(parameter.getActiveRow(), parameter.getRowIndex());
        return FormulaEngine.execute(parameter.getExpression(), new NoCodeBOSExpressionContext(rowDataModel), values);
    }
}
