package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the platform's ExtendedDataEntitySet: bills and their entry rows grouped by entity key. */
public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public void Parse(DynamicObject[] dataEntities, MainEntityType mainType) {
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject bill = dataEntities[i];
            add(mainType.getName(), new ExtendedDataEntity(bill, i, 0));
            for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
                Object value = bill.get(p.getName());
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) value;
                    for (int r = 0; r < rows.size(); r++) {
                        add(p.getName(), new ExtendedDataEntity(rows.get(r), i, r));
                    }
                }
            }
        }
    }

    private void add(String key, ExtendedDataEntity entity) {
        byKey.computeIfAbsent(key.toLowerCase(), k -> new ArrayList<>()).add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> list = entityKey == null ? null : byKey.get(entityKey.toLowerCase());
        return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
    }
}
