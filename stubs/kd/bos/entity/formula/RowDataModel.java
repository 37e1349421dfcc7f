package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

/** Stand-in for the platform's RowDataModel: a form's data model seen from one row, head fields and that row's fields. */
public class RowDataModel {
    private final String entityName;
    private final IDataModel model;
    private DynamicObject activeRow;
    private int rowIndex = -1;

    public RowDataModel(String entityName, IDataModel model) {
        this.entityName = entityName;
        this.model = model;
    }

    public IDataModel getModel() {
        return model;
    }

    public MainEntityType getMainEntityType() {
        return model.getDataEntityType();
    }

    public void setRowContext(DynamicObject activeRow, int rowIndex) {
        this.activeRow = activeRow;
        this.rowIndex = rowIndex;
    }

    public Object getValue(String key) {
        if (activeRow != null && activeRow.getDynamicObjectType().getProperty(key) != null) {
            return activeRow.get(key);
        }
        return model.getValue(key);
    }

    public boolean tryGetValue(String key, OutValue<Object> value) {
        IDataEntityProperty property = model.getProperty(key);
        if (property == null) {
            return false;
        }
        value.set(getValue(key));
        return true;
    }
}
