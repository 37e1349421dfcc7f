package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's QueryServiceHelper: flat queries. Select fields are property names, "ref.prop" through a
 * reference, "entry.prop" of an entry (one row per entry row), each optionally followed by "as alias".
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return ORM.query(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters, orderBys, top);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(query(entityName, selectFields, filters, orderBys, -1));
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return ORM.exists(EntityMetadataCache.getDataEntityType(entityName), filters);
    }
}
