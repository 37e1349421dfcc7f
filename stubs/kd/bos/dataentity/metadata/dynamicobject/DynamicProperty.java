package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the platform's DynamicProperty: a simple (scalar) property. The value is converted to
 * {@link #getPropertyType()} (String, Long, Integer, BigDecimal, Date or Boolean) when set.
 */
public class DynamicProperty implements IDataEntityProperty {
    protected String name;
    protected String alias;
    protected Class<?> propertyType = String.class;
    protected DynamicObjectType parent;
    private final Map<String, Object> customProperties = new HashMap<>();

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType, String alias) {
        this.name = name;
        this.propertyType = propertyType;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    /** Designer properties of the field this property was built from. */
    public Object getCustomProperty(String key) {
        return customProperties.get(key);
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    protected String storageKey() {
        return name.toLowerCase();
    }

    /** Value of a property never set: DefValue of the designer item, else 0 / false for numbers and flags. */
    public Object getDefaultValue() {
        Object def = customProperties.get("DefValue");
        if (def != null) {
            return convert(def);
        }
        if (propertyType == Boolean.class) {
            return false;
        }
        return propertyType == Long.class || propertyType == Integer.class || propertyType == BigDecimal.class ? convert(0) : null;
    }

    @Override
    public Object getValue(Object dataEntity) {
        Map<String, Object> storage = ((DynamicObject) dataEntity).getDataStorage();
        return storage.containsKey(storageKey()) ? storage.get(storageKey()) : getDefaultValue();
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).getDataStorage().put(storageKey(), convert(value));
    }

    /** Converts a value to this property's type. */
    public Object convert(Object v) {
        if (v == null || propertyType.isInstance(v)) {
            return v;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        String s = v.toString();
        if (propertyType == String.class) {
            return s;
        }
        if (v instanceof String && s.trim().isEmpty()) {
            return null;
        }
        if (propertyType == Long.class) {
            return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(s.trim());
        }
        if (propertyType == Integer.class) {
            return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(s.trim());
        }
        if (propertyType == BigDecimal.class) {
            return new BigDecimal(s.trim());
        }
        if (propertyType == Boolean.class) {
            return v instanceof Number ? ((Number) v).intValue() != 0 : Boolean.parseBoolean(s.trim()) || "1".equals(s.trim());
        }
        if (propertyType == Date.class) {
            return v instanceof Number ? new Date(((Number) v).longValue()) : v instanceof Date ? v : new Date(Long.parseLong(s.trim()));
        }
        return v;
    }

    @Override
    public String toString() {
        return name;
    }
}
