package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform's ExpressionParameter: a formula text with the data model and row it is evaluated on. */
public class ExpressionParameter {
    private final String expression;
    private final RowDataModel rowDataModel;
    private DynamicObject activeRow;
    private int rowIndex = -1;

    public ExpressionParameter(String expression, RowDataModel rowDataModel) {
        this.expression = expression;
        this.rowDataModel = rowDataModel;
    }

    public String getExpression() {
        return expression;
    }

    public RowDataModel getRowDataModel() {
        return rowDataModel;
    }

    public DynamicObject getActiveRow() {
        return activeRow;
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
}
