package kd.bos.entity.formula;

/** Stand-in for the platform's BOSExpressionContext: resolves formula variables from a form's row data model. */
public class BOSExpressionContext extends ExpressionContext {
    private final RowDataModel rowDataModel;

    public BOSExpressionContext(RowDataModel rowDataModel) {
        this.rowDataModel = rowDataModel;
    }

    public RowDataModel getRowDataModel() {
        return rowDataModel;
    }

    @Override
    public Boolean tryGetValue(String key, OutValue<Object> value) {
        return rowDataModel.tryGetValue(key, value);
    }
}
