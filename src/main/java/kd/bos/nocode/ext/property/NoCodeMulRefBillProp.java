/*
 * Multi-select reference field whose value is a comma-joined text of referenced record ids.
 * Default values given as records, ids, collections or arrays are flattened into that text.
 */
package kd.bos.nocode.ext.property;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * 关联表单（多选）：值为所引用记录的 id，逗号分隔
 */
public class NoCodeMulRefBillProp extends DynamicProperty implements NoCodeProp, INoCodeRefBillProp {

    @Override
    public String getBillEntityId() {
        // The referenced form comes from the BaseEntityId custom property and is null when unset.
        return (String) getCustomProperty("BaseEntityId");
    }

    @Override
    public Object getDBValue(Object value, IDataEntityProperty sourceProp) {
        // A blank key list is stored as null.
        return StringUtils.isBlank(value) ? null : value;
    }

    /**
     * Records, keys or key lists become one comma-joined key list.
     */
    @Override
    public Object formatDefValue(Object value) {
        // Accepts a collection, an array or a single value, so every input shape becomes one
        // stream of items.
        Stream<?> items = value instanceof Collection ? ((Collection<?>) value).stream()
                : value instanceof Object[] ? Arrays.stream((Object[]) value) : Stream.of(value);
        // Nulls are dropped, records are replaced by their pk, and blank texts are dropped. For
        // example, a record with pk 101, "  " and 102 give "101,102".
        String pks = items.filter(Objects::nonNull)
                .map(v -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v)
                .map(String::valueOf).filter(StringUtils::isNotBlank).collect(Collectors.joining(","));
        // When nothing is left, the result is null rather than an empty string.
        return pks.isEmpty() ? null : pks;
    }
}
