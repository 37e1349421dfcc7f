/*
 * Builds a tree of a form's records linked through the parent field and returns the requested
 * subtree. All records are loaded in one query with every header field and no id filter or paging.
 * They become maps through QueryRestApiServiceImpl.toMap and are indexed by primary key. They are
 * then grouped under their parent's key, with empty or unknown parents under "". expand walks from
 * the chosen group, adding leaf and children down to tree_deep. Field names are then aliased in
 * place on the same maps the tree holds.
 */
package kd.bos.nocode.restapi.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.restapi.api.TreeQueryRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiTreeQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestApiTreeQueryResult;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 树形查询：表单记录按上级字段 parent 组成树。从根（无上级的记录，或查询串 parent_id 所指记录的下级）起，
 * tree_deep 为向下展开的层数：0 只取这一层，-1 不限层数。每个节点带 leaf（有无下级）与已展开的 children。
 */
public class TreeQueryRestApiServiceImpl implements TreeQueryRestApiService {
    private static final String PARENT = "parent";

    @Override
    public RestApiServiceData<RestApiTreeQueryResult> execute(RestApiTreeQueryParam param) {
        long start = System.currentTimeMillis();
        String entity = NcEntityTypeUtil.getRealBillEntityNumber(param.getFormId());
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        // The parent field is checked before any query runs.
        if (type.findProperty(PARENT) == null) {
            throw new RestApiException(ResManager.loadKDString("表单 %1$s 没有上级字段 parent，不能树形查询",
                    "TreeQueryRestApiServiceImpl_0", "bos-nocode-core", param.getFormId()));
        }
        Map<String, String> query = param.getRequest().getHttpQueryString();
        // A null selection gives every header field and no entries.
        List<String> fields = QueryRestApiServiceImpl.selectFields(type, null, false);
        String orderBy = query.get("order_by");
        // order_by comes straight from the query string and, through the insertion-ordered index
        // below, also decides sibling order.
        List<DynamicObject> rows = QueryServiceHelper.query(entity, String.join(",", fields),
                QueryRestApiServiceImpl.idFilter(type, null), orderBy);

        String pk = type.getPrimaryKey().getName();
        Map<String, List<Map<String, Object>>> children = new HashMap<>();
        // A LinkedHashMap keeps the query order, so each children list follows order_by.
        Map<String, Map<String, Object>> byId = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            Map<String, Object> node = QueryRestApiServiceImpl.toMap(row);
            // The key helper turns a null or 0 id into "", and a repeated key overwrites the
            // earlier node.
            byId.put(key(node.get(pk)), node);
        }
        for (Map<String, Object> node : byId.values()) {
            String parent = key(NcEntityTypeUtil.getOriginalValue(node.get(PARENT)));
            // A parent that was not loaded counts as a root: a node whose parent is 99 sits under
            // "" when 99 is absent.
            children.computeIfAbsent(byId.containsKey(parent) ? parent : "", k -> new ArrayList<>()).add(node);
        }
        // parent_id is compared with the string form of primary keys; an unknown id, or one with
        // no children, gives an empty result.
        String rootParent = StringUtils.isBlank(query.get("parent_id")) ? "" : query.get("parent_id").trim();
        RestApiTreeQueryResult result = new RestApiTreeQueryResult();
        // One seen set is shared by the whole walk.
        result.setRows(expand(children.getOrDefault(rootParent, new ArrayList<>()), children, pk, param.getTreeDeep(), new HashSet<>()));
        // Aliasing runs last because grouping and expand read nodes by the original pk and parent
        // keys. Every loaded node is aliased, not only those returned.
        QueryRestApiServiceImpl.toAlias(entity, byId.values());
        return RestApiServiceData.ofTrue(result, System.currentTimeMillis() - start);
    }

    /**
     * The list is changed in place and returned. Depth 0 only sets leaf, a negative depth never
     * counts down, and a positive depth drops by one per level. With tree_deep 1, roots get
     * children, but those children get only leaf.
     */
    private static List<Map<String, Object>> expand(List<Map<String, Object>> nodes,
            Map<String, List<Map<String, Object>>> children, String pk, int depth, Set<String> seen) {
        for (Map<String, Object> node : nodes) {
            String id = key(node.get(pk));
            // A node already visited is not expanded again and is marked as a leaf, which ends
            // cycles reached through parent_id.
            List<Map<String, Object>> sub = seen.add(id) ? children.get(id) : null;
            node.put("leaf", sub == null);
            if (sub != null && depth != 0) {
                node.put("children", expand(sub, children, pk, depth < 0 ? depth : depth - 1, seen));
            }
        }
        return nodes;
    }

    /**
     * Both null and "0" mean "no id" and map to the root key "".
     */
    private static String key(Object id) {
        if (id == null || "0".equals(String.valueOf(id))) {
            return "";
        }
        return String.valueOf(id);
    }
}
