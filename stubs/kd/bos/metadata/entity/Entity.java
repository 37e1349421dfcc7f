package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's Entity: the main entity (no ParentId) or an entry of a form; TableName is its table,
 * IsTemplate marks a template form. Its items are the entity items whose ParentId is its Id.
 */
public class Entity<T, P> extends EntityItem<T> {
    private String tableName;
    private boolean template;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    @Override
    public void readItem(Map<String, Object> item) {
        super.readItem(item);
        tableName = str(getCustomProperties().remove("TableName"));
        template = Boolean.parseBoolean(str(getCustomProperties().remove("IsTemplate")));
    }

    @Override
    public Map<String, Object> writeItem() {
        Map<String, Object> item = super.writeItem();
        if (tableName != null) {
            item.put("TableName", tableName);
        }
        if (template) {
            item.put("IsTemplate", true);
        }
        return item;
    }
}
