package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's DeleteServiceHelper: deletes the rows (and their entry rows) matching the filters. */
public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return ORM.delete(EntityMetadataCache.getDataEntityType(entityName), filters);
    }
}
