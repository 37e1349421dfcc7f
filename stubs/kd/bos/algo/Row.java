package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform's Row: one row of a {@link DataSet}, values by field name or position. */
public class Row {
    private final DynamicObject data;

    public Row(DynamicObject data) {
        this.data = data;
    }

    public Object get(String field) {
        return data.get(field);
    }

    public Object get(int index) {
        return data.get(data.getDynamicObjectType().getProperties().get(index));
    }

    public String getString(String field) {
        return data.getString(field);
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : data.getBigDecimal(field);
    }

    public Date getDate(String field) {
        return data.getDate(field);
    }
}
