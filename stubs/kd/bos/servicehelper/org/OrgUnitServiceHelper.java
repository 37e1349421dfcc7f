package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Stand-in for the platform's OrgUnitServiceHelper: the organisation tree of bos_org (each org's "parent"). */
public class OrgUnitServiceHelper {
    /** The org without a parent (the smallest id if several). */
    public static long getRootOrgId() {
        DynamicObject[] roots = BusinessDataServiceHelper.load("bos_org", "id",
                new QFilter[]{new QFilter("parent", "=", 0L).or(new QFilter("parent", "is null", null))}, "id", 1);
        if (roots.length == 0) {
            throw new KDBizException("no root org in bos_org");
        }
        return roots[0].getLong("id");
    }

    /**
     * For each given org, the ids of its subordinate orgs at any depth (itself first when includeSelf). The view type
     * is not used: there is one tree.
     */
    public static Map<Long, List<Long>> getAllSubordinateOrgMap(long viewType, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,parent", null)) {
            children.computeIfAbsent(org.getLong("parent_id"), k -> new ArrayList<>()).add(org.getLong("id"));
        }
        Map<Long, List<Long>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            List<Long> list = new ArrayList<>();
            if (includeSelf) {
                list.add(orgId);
            }
            List<Long> todo = new ArrayList<>(children.getOrDefault(orgId, new ArrayList<>()));
            while (!todo.isEmpty()) {
                Long id = todo.remove(0);
                if (!list.contains(id)) {
                    list.add(id);
                    todo.addAll(children.getOrDefault(id, new ArrayList<>()));
                }
            }
            result.put(orgId, list);
        }
        return result;
    }
}
