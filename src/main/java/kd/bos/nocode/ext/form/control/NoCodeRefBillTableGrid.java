package kd.bos.nocode.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.form.control.Control;

/**
 * 关联表单表格：行取自所关联表单的记录。表格字段 key 为源字段 key 加 "_后缀"。
 */
public class NoCodeRefBillTableGrid extends Control {

    public List<String> getFieldKeys() {
        List<String> keys = new ArrayList<>();
        IDataEntityProperty table = getView().getModel().getProperty(getKey());
        if (table instanceof DynamicCollectionProperty) {
            for (IDataEntityProperty p : ((DynamicCollectionProperty) table).getDynamicCollectionItemPropertyType().getProperties()) {
                if (p != ((DynamicCollectionProperty) table).getDynamicCollectionItemPropertyType().getPrimaryKey() && !"seq".equalsIgnoreCase(p.getName())) {
                    keys.add(p.getName());
                }
            }
        }
        return keys;
    }

    /**
     * Adds a row per record to the table, each field from the record's field of the same key or
     * of the key without its last "_" part. copy keeps the record's id out of the row; every new
     * row is also added to filled.
     */
    public void fillTableData(DynamicObjectCollection table, List<DynamicObject> records, List<String> fieldKeys, boolean copy, DynamicObjectCollection filled) {
        for (DynamicObject record : records) {
            DynamicObject row = table.addNew();
            for (String key : fieldKeys) {
                String source = record.containsProperty(key) || key.indexOf('_') == -1 ? key : key.substring(0, key.lastIndexOf('_'));
                if (record.containsProperty(source) && row.containsProperty(key)) {
                    row.set(key, record.get(source));
                }
            }
            if (!copy && row.getDynamicObjectType().getPrimaryKey() != null) {
                row.set(row.getDynamicObjectType().getPrimaryKey().getName(), record.getPkValue());
            }
            filled.add(row);
        }
    }
}
