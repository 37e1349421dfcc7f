package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the platform's IDefValueProvider: gives the default value of a field on a new bill or row. */
public interface IDefValueProvider {
    Object getDefValue(IDataEntityProperty property);
}
