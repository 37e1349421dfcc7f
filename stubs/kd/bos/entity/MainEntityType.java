package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the platform's MainEntityType: the runtime type of a form's main entity, with its entries and operations. */
public class MainEntityType extends DynamicObjectType {
    private List<Map<String, Object>> operations = new ArrayList<>();

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** Finds a property of the main entity or, failing that, of any of its entries. */
    public IDataEntityProperty findProperty(String name) {
        return findProperty(this, name);
    }

    private static IDataEntityProperty findProperty(DynamicObjectType type, String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty c : type.getProperties()) {
            if (c instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) c).getDynamicCollectionItemPropertyType() instanceof EntryType) {
                p = findProperty(((DynamicCollectionProperty) c).getDynamicCollectionItemPropertyType(), name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    public void setOperations(List<Map<String, Object>> operations) {
        this.operations = operations;
    }
}
