package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/** Stand-in for the platform's SaveServiceHelper: inserts or updates data entities with their entries, in one transaction. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        return ORM.save(dataEntities);
    }
}
