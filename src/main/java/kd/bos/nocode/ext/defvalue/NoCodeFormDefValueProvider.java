/*
 * Supplies default values for a form's fields from the NoCodeDefValue entries of the bill's
 * designer document. The document is read once per provider, on the first getDefValue call, into a
 * map keyed by lower-cased field key. Each call then looks up the property's lower-cased name
 * there.
 */
package kd.bos.nocode.ext.defvalue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.form.IFormView;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * 零代码表单字段默认值：取表单设计元数据中字段的 NoCodeDefValue。
 * 值可以是常量，或 {"value": 常量}，或 {"type": "today"}（当天）、{"type": "currentUser"}（当前用户 id）。
 */
public class NoCodeFormDefValueProvider implements IDefValueProvider {

    private final IFormView view;
    /**
     * Null until the first lookup; after that the map is fixed, so later design edits are not seen
     * by this provider.
     */
    private Map<String, Object> defValues;

    public NoCodeFormDefValueProvider(IFormView view) {
        this.view = view;
    }

    @Override
    public Object getDefValue(IDataEntityProperty property) {
        // Matching ignores case: property name Amount finds an item with Key amount, and a field
        // with no entry gets null.
        Object def = getDefValues().get(property.getName().toLowerCase());
        if (def instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) def;
            Object type = map.get("type");
            // A recognized type wins over value, and a map with neither gives null; for example,
            // {type: today} gives the date and time of the call.
            if ("today".equals(type)) {
                return new Date();
            }
            if ("currentUser".equals(type)) {
                return RequestContext.get().getCurrUserId();
            }
            return map.get("value");
        }
        return def;
    }

    private Map<String, Object> getDefValues() {
        if (defValues == null) {
            defValues = new HashMap<>();
            // The designer document is loaded under the real bill id that the view's entity id
            // maps to.
            String id = NcEntityTypeUtil.getRealBillEntityId(view.getEntityId());
            Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(id, RequestContext.get().getLang());
            Object entityMeta = designerMetadata == null ? null : designerMetadata.get("entitymeta");
            Object items = entityMeta instanceof Map ? ((Map<?, ?>) entityMeta).get("Items") : null;
            // A missing document, entitymeta part or Items list leaves the map empty.
            if (items instanceof List) {
                for (Object item : (List<?>) items) {
                    Map<?, ?> field = (Map<?, ?>) item;
                    Object def = field.get("NoCodeDefValue");
                    // Items without a Key, or whose default is null or an empty string, set no
                    // default.
                    if (field.get("Key") != null && def != null && !"".equals(def)) {
                        defValues.put(field.get("Key").toString().toLowerCase(), def);
                    }
                }
            }
        }
        return defValues;
    }
}
