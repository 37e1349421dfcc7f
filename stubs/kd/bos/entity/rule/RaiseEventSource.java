package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the platform's RaiseEventSource: which event on which property raised a rule, with the changed rows. */
public class RaiseEventSource {
    public enum RaiseEventType {
        Init, PropertyChanged, ItemReset
    }

    private final RaiseEventType raiseEventType;
    private final IDataEntityProperty property;
    private final List<Object> dataEntities = new ArrayList<>();

    public RaiseEventSource(RaiseEventType raiseEventType, IDataEntityProperty property) {
        this.raiseEventType = raiseEventType;
        this.property = property;
    }

    public RaiseEventType getRaiseEventType() {
        return raiseEventType;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public List<Object> getDataEntities() {
        return dataEntities;
    }
}
