/*
 * Flattens stored records into ordered key-value maps for API output, with one map per record and
 * one entry per selected field. The three public entry points share toMapList and differ in how a
 * reference is shown: either as its id, or as display text with the id added under a separate
 * ".id" key; the custom-JSON variant also turns null values into empty text. Entity metadata is
 * resolved once per call, and each field's property is looked up again for each record to choose
 * date formatting and reference handling.
 */
package kd.bos.nocode.restapi.handle;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.metadata.IDateFormatSupport;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * 记录转为接口输出的键值：键为字段 key（根路径为 "$" 时不加前缀，否则为 "路径.key"）
 */
public class PropertyHandleUtil {

    /**
     * Plain values: references as their ids, multi-values as joined ids, dates formatted by the field.
     */
    public static List<Map<String, Object>> toMapListRoot(String entityNumber, String root, DynamicObject[] data, Set<String> selectSet) {
        return toMapList(entityNumber, root, data, selectSet, false);
    }

    /**
     * Like toMapListRoot, but a reference shows its record's number or name, its id under "key.id".
     */
    public static List<Map<String, Object>> toMapListRoot2RefBill(String entityNumber, String root, DynamicObject[] data, Set<String> selectSet) {
        return toMapList(entityNumber, root, data, selectSet, true);
    }

    /**
     * Values for custom JSON: as toMapListRoot2RefBill, with empty values as "".
     */
    public static List<Map<String, Object>> formatCustomJsonMap(String entityNumber, String root, DynamicObject[] data, Set<String> selectSet) {
        List<Map<String, Object>> list = toMapList(entityNumber, root, data, selectSet, true);
        // replaceAll changes the maps in place and also covers the ".id" entries, so a null id
        // becomes empty text too.
        list.forEach(map -> map.replaceAll((k, v) -> v == null ? "" : v));
        return list;
    }

    private static List<Map<String, Object>> toMapList(String entityNumber, String root, DynamicObject[] data, Set<String> selectSet, boolean refBillDisplay) {
        MainEntityType dt = NcEntityTypeUtil.getDataEntityType(entityNumber);
        String prefix = "$".equals(root) || root == null ? "" : root + ".";
        List<Map<String, Object>> list = new ArrayList<>(data.length);
        for (DynamicObject row : data) {
            Map<String, Object> map = new LinkedHashMap<>();
            // The LinkedHashMap keeps the select set's iteration order as the output key order.
            for (String key : selectSet) {
                // For a key the entity lacks, the property is null and fails every instanceof
                // check below, so that key gets no date or reference handling.
                IDataEntityProperty property = NcEntityTypeUtil.findProperty(dt, key);
                Object value = row.get(key);
                if (value instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) value;
                    // The ".id" entry is put before the main key, so it comes first in the map; in
                    // plain mode only reference-bill fields get it.
                    if (refBillDisplay || property instanceof INoCodeRefBillProp) {
                        map.put(prefix + key + ".id", ref.getPkValue());
                    }
                    // E.g. a reference with billno "B001" and id 42 yields "key.id"=42 and
                    // "key"="B001" in display mode, or "key"=42 in plain mode, plus "key.id"=42 if
                    // it is a reference-bill field.
                    value = refBillDisplay ? getRefDisplay(ref) : ref.getPkValue();
                } else if (value instanceof DynamicObjectCollection) {
                    // Multi-value rows hold the referenced record under fbasedataid; its id is
                    // used when present, otherwise the row's own id, and the ids are joined with
                    // commas, e.g. 3 and 7 give "3,7".
                    value = ((DynamicObjectCollection) value).stream().map(r -> r.get("fbasedataid") instanceof DynamicObject
                            ? ((DynamicObject) r.get("fbasedataid")).getPkValue() : r.getPkValue()).map(String::valueOf).collect(Collectors.joining(","));
                } else if (value instanceof Date && property instanceof IDateFormatSupport) {
                    // A date is formatted only when its field supports formatting; other dates
                    // pass through as Date objects.
                    value = ((IDateFormatSupport) property).getFormattedValue(value);
                } else if (property instanceof INoCodeRefBillProp && refBillDisplay) {
                    map.put(prefix + key + ".id", value);
                }
                // Written whichever branch ran, so every selected key appears in each map even
                // when its value is null.
                map.put(prefix + key, value);
            }
            list.add(map);
        }
        return list;
    }

    /**
     * Tries billno, then number, then name, returning the first one present and non-null as text;
     * if none fits, the id itself is returned, so the display value is not always a string.
     */
    private static Object getRefDisplay(DynamicObject ref) {
        for (String key : new String[]{"billno", "number", "name"}) {
            if (ref.containsProperty(key) && ref.get(key) != null) {
                return ref.get(key).toString();
            }
        }
        return ref.getPkValue();
    }
}
