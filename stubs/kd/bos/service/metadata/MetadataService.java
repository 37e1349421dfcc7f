/*
 * Builds JSON metadata for a form from two sources: the designer document that MetadataDao returns
 * for the request's language, and the runtime type held by EntityMetadataCache. Layout calls take
 * the "Items" list of the entitymeta or formmeta part and nest the items by ParentId. Entity calls
 * serialise the type's name, alias and properties, recursing into entry types. loadEntityMeta
 * removes the cached entry before reading it again.
 */
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataDao;

/**
 * Stand-in for the platform's MetadataService: a form's metadata as JSON, from its designer document (MetadataDao)
 * and its runtime type (EntityMetadataCache).
 */
public class MetadataService {
    /** The form's layout as a tree: the root item with its children nested under "Items" (Entity: the entity items). */
    public String loadFormRuntimeMeta(String formId, int metaType, String key) {
        List<Map<String, Object>> items = items(formId, metaType == RuntimeMetaType.Entity.getValue() ? "entitymeta" : "formmeta");
        for (Map<String, Object> item : items) {
            if (item.get("ParentId") == null) {
                return JSON.toJSONString(tree(item, items));
            }
        }
        return null;
    }

    public String loadClientFormMeta(String formId) {
        return loadFormRuntimeMeta(formId, RuntimeMetaType.Form.getValue(), formId);
    }

    public String getControls(String formId) {
        return JSON.toJSONString(items(formId, "formmeta"));
    }

    public String loadEntityMeta(String entityId) {
        EntityMetadataCache.remove(entityId);
        return loadEntityMetaFromCache(entityId);
    }

    public String loadEntityMetaFromCache(String entityId) {
        return JSON.toJSONString(type(EntityMetadataCache.getDataEntityType(entityId)));
    }

    public String loadEntityOperationMeta(String entityId, String operKey) {
        return JSON.toJSONString(EntityMetadataCache.getDataEntityOperate(entityId, operKey));
    }

    public List<Map<String, Object>> loadEntityAllOperationMeta(String entityId) {
        return EntityMetadataCache.getDataEntityOperations(entityId);
    }

    private static List<Map<String, Object>> items(String formId, String part) {
        Map<String, Object> doc = MetadataDao.loadDesignerMetadata(formId, RequestContext.get().getLang());
        if (doc == null) {
            throw new KDBizException("form not found: " + formId);
        }
        Object items = doc.get(part) instanceof Map ? ((Map<?, ?>) doc.get(part)).get("Items") : null;
        return items instanceof List ? (List<Map<String, Object>>) items : new ArrayList<>();
    }

    private static Map<String, Object> tree(Map<String, Object> item, List<Map<String, Object>> all) {
        Map<String, Object> node = new LinkedHashMap<>(item);
        List<Map<String, Object>> children = new ArrayList<>();
        for (Map<String, Object> child : all) {
            if (item.get("Id") != null && item.get("Id").equals(child.get("ParentId"))) {
                children.add(tree(child, all));
            }
        }
        node.put("Items", children);
        return node;
    }

    private static Map<String, Object> type(DynamicObjectType t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", t.getName());
        m.put("table", t.getAlias());
        List<Map<String, Object>> props = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            Map<String, Object> pm = new LinkedHashMap<>();
            pm.put("name", p.getName());
            pm.put("type", p.getClass().getSimpleName());
            pm.put("column", p.getAlias());
            pm.put("valueType", p.getPropertyType() == null ? null : p.getPropertyType().getSimpleName());
            if (p instanceof DynamicCollectionProperty) {
                pm.put("itemType", type(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType()));
            }
            props.add(pm);
        }
        m.put("properties", props);
        return m;
    }
}
