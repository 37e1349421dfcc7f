package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform's FormDataModel: the data of an open form as a DynamicObject of the form's
 * MainEntityType. New data takes field defaults from the IDefValueProvider service; value changes, new
 * rows and loads raise the RuleContainer service.
 */
public class FormDataModel implements IDataModel {
    private final String entityId;
    private final String pageId;
    protected final Map<Class<?>, Object> services;
    private MainEntityType entityType;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();

    public FormDataModel(String entityId, String pageId, Map<Class<?>, Object> services) {
        this.entityId = entityId;
        this.pageId = pageId;
        this.services = services;
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public MainEntityType getDataEntityType() {
        if (entityType == null) {
            entityType = EntityMetadataCache.getDataEntityType(entityId);
        }
        return entityType;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public void createNewData() {
        dataEntity = new DynamicObject(getDataEntityType());
        currentRows.clear();
        applyDefaults(dataEntity);
        ruleContainer().raiseDataLoaded();
    }

    @Override
    public void load(Object pkValue) {
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(pkValue, entityId);
        if (loaded == null) {
            throw new KDBizException("data not found: " + entityId + " " + pkValue);
        }
        dataEntity = loaded;
        currentRows.clear();
        ruleContainer().raiseDataLoaded();
    }

    private void applyDefaults(DynamicObject obj) {
        IDefValueProvider provider = (IDefValueProvider) services.get(IDefValueProvider.class);
        if (provider == null) {
            return;
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (obj.get(p.getName()) instanceof DynamicObjectCollection) {
                continue;
            }
            Object value = provider.getDefValue(p);
            if (value != null) {
                obj.set(p.getName(), value);
            }
        }
    }

    private RuleContainer ruleContainer() {
        Object c = services.get(RuleContainer.class);
        return c instanceof RuleContainer ? (RuleContainer) c : new RuleContainer();
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return key == null ? null : getDataEntityType().findProperty(key);
    }

    /** The entry key of a field on an entry row, or null for a head field. */
    private String entryOf(IDataEntityProperty p) {
        return p != null && p.getParent() instanceof EntryType ? p.getParent().getName() : null;
    }

    private DynamicObject rowOf(String key, int rowIndex) {
        String entry = entryOf(getProperty(key));
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int row = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject row = rowOf(key, rowIndex);
        return row == null ? null : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        IDataEntityProperty p = getProperty(key);
        DynamicObject row = rowOf(key, rowIndex);
        if (p == null || row == null) {
            throw new KDBizException("no field " + key + " on " + entityId);
        }
        Object old = row.get(key);
        row.set(key, value);
        int index = entryOf(p) == null ? 0 : getEntryEntity(entryOf(p)).indexOf(row);
        ruleContainer().raisePropertyChanged(p, new ChangeData(index, row, old, row.get(key)));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        int row = currentRows.getOrDefault(entryKey, 0);
        return size == 0 ? -1 : Math.min(row, size - 1);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        applyDefaults(row);
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        ruleContainer().raiseEntryRowCreated(entryKey, index);
        return index;
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        currentRows.entrySet().removeIf(e -> getEntryEntity(e.getKey()) == rows && e.getValue() >= rows.size());
    }

    @Override
    public Object getContextVariable(String name) {
        return contextVariables.get(name);
    }
}
