/*
 * Shared write-side logic: it copies request values into a record and its entry rows, collecting
 * errors per row instead of throwing; checks designer-required fields; appends or removes entry
 * rows of a stored bill and saves it; and folds the outcomes of many records into one service
 * result. Errors are grouped by row index through addError, with -1 for the header and 0-based
 * indexes for entry rows, and messages with the same index are merged. changeEntryRows shows the
 * order these steps need: apply input, run checkRequired only if there were no input errors, and
 * save only when the error list is empty.
 */
package kd.bos.nocode.restapi.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveRowErrorData;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 写接口共用：把请求中的字段值写入数据包（含子单据体行），必录校验，汇总保存结果
 */
public class BillDataHelper {
    /**
     * Order matters because parse accepts a matching prefix: tried first, the date-only pattern
     * would accept a text that has a time and silently drop the time. A text with minutes but no
     * seconds fails the first pattern and parses with the second.
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private BillDataHelper() {
    }

    /** 按字段标识（不区分大小写）找单据头或分录的字段 */
    public static IDataEntityProperty findProperty(DynamicObjectType type, String key) {
        // An exact-name hit is tried first, and the case-insensitive scan over all properties runs
        // only on a miss, e.g. "BillNo" finds "billno"; null means the type has no such field.
        IDataEntityProperty p = type.getProperties().get(key);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty c : type.getProperties()) {
            if (c.getName().equalsIgnoreCase(key)) {
                return c;
            }
        }
        return null;
    }

    /** 写入字段值；主键不写。返回各行（rowIndex -1 为单据头）的错误 */
    public static List<RestApiSaveRowErrorData> fill(DynamicObject obj, Map<String, Object> values) {
        List<RestApiSaveRowErrorData> errors = new ArrayList<>();
        // -1 marks header errors; entry rows recurse with their own 0-based index.
        fill(obj, values, -1, errors);
        return errors;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> values, int rowIndex, List<RestApiSaveRowErrorData> errors) {
        DynamicObjectType type = obj.getDynamicObjectType();
        // A type without a primary key falls back to the name id, so an id in the input is never
        // written as a field.
        String pk = type.getPrimaryKey() == null ? "id" : type.getPrimaryKey().getName();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            // Skipping the key leaves the record's primary key unchanged; in entry rows the id is
            // read by fillRows instead, to match an existing row.
            if (e.getKey().equalsIgnoreCase(pk)) {
                continue;
            }
            IDataEntityProperty p = findProperty(type, e.getKey());
            // An unknown field is reported and the remaining values are still applied, so one bad
            // key does not stop the record.
            if (p == null) {
                addError(errors, rowIndex, ResManager.loadKDString("字段 %1$s 不存在", "BillDataHelper_0",
                        "bos-nocode-core", e.getKey()));
            } else if (p instanceof DynamicCollectionProperty && !((DynamicCollectionProperty) p).isMulBasedata()) {
                // An entry collection, as opposed to a multi-select value stored as a collection,
                // must be given as a list of row maps and is rebuilt by fillRows.
                if (e.getValue() instanceof List) {
                    fillRows(obj.getDynamicObjectCollection(p.getName()), (List<Object>) e.getValue(), errors);
                } else {
                    addError(errors, rowIndex, ResManager.loadKDString("子单据体 %1$s 的值应为行的列表",
                            "BillDataHelper_1", "bos-nocode-core", p.getName()));
                }
            } else {
                // convert may throw, e.g. on an unparsable date, and set may reject the value;
                // either failure is reported against this field and the loop continues.
                try {
                    obj.set(p.getName(), convert(p, e.getValue()));
                } catch (RuntimeException ex) {
                    addError(errors, rowIndex, ResManager.loadKDString("字段 %1$s 的值 %2$s 有误", "BillDataHelper_2",
                            "bos-nocode-core", p.getName(), e.getValue()));
                }
            }
        }
    }

    /** 子单据体按给出的行重排：带 id 的行更新已有行，其余为新行，未给出的行删除 */
    @SuppressWarnings("unchecked")
    private static void fillRows(DynamicObjectCollection rows, List<Object> given, List<RestApiSaveRowErrorData> errors) {
        // Existing rows are keyed by the text of their id, so an id sent as number 5 matches a
        // stored 5 whatever its type.
        Map<String, DynamicObject> existing = new HashMap<>();
        for (DynamicObject row : rows) {
            existing.put(String.valueOf(row.getPkValue()), row);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (int i = 0; i < given.size(); i++) {
            // A non-map item is reported under its own index and dropped, so it is neither kept
            // nor created.
            if (!(given.get(i) instanceof Map)) {
                addError(errors, i, ResManager.loadKDString("行数据应为对象", "BillDataHelper_3", "bos-nocode-core"));
                continue;
            }
            Map<String, Object> values = (Map<String, Object>) given.get(i);
            Object id = values.get("id");
            // An id that matches no existing row is treated like no id, and a new row is created.
            DynamicObject row = id == null ? null : existing.get(String.valueOf(id));
            if (row == null) {
                row = rows.getDynamicObjectType().createInstance();
            }
            // The row's position in the given list is its error index, e.g. a bad value in the
            // third row is reported as row 2, shown as row 3.
            fill(row, values, i, errors);
            result.add(row);
        }
        // Replacing the whole collection drops stored rows that were not listed and keeps the
        // given order, e.g. stored ids 1, 2, 3 with given rows {id 3} and {no id} leave row 3
        // followed by one new row.
        rows.clear();
        rows.addAll(result);
    }

    /** 引用给成对象时取其 id，列表（如图片）存为 JSON 文本，日期文本按常用格式解析 */
    private static Object convert(IDataEntityProperty p, Object value) {
        // Any map holding an id is reduced to that id whatever the field type, e.g. {id: 7, name:
        // x} stores 7.
        if (value instanceof Map && ((Map<?, ?>) value).containsKey("id")) {
            return ((Map<?, ?>) value).get("id");
        }
        // A collection is turned into JSON text only for string fields; for other fields it passes
        // through unchanged.
        if (value instanceof Collection && p.getPropertyType() == String.class) {
            return JSON.toJSONString(value);
        }
        // Blank text for a date field skips parsing and is returned unchanged.
        if (value instanceof String && p.getPropertyType() == Date.class && !((String) value).isBlank()) {
            for (String f : DATE_FORMATS) {
                try {
                    // SimpleDateFormat is not thread-safe, so a fresh instance per attempt keeps
                    // this static method free of shared state.
                    return new SimpleDateFormat(f).parse((String) value);
                } catch (ParseException ignored) {
                    // 再试下一个格式
                }
            }
            // No format matched; fill catches this and reports a bad value for the field.
            throw new IllegalArgumentException(String.valueOf(value));
        }
        return value;
    }

    /**
     * 追加或删除已保存单据的子单据体行。每条数据为 {id: 单据主键, 子单据体标识: 行列表}；追加时行为字段值，
     * 删除时行为行主键（或带 id 的对象）。每条数据一个结果。
     */
    @SuppressWarnings("unchecked")
    public static RestApiSaveItemData changeEntryRows(String entity, MainEntityType type, Map<String, Object> values,
            int index, boolean append) {
        RestApiSaveItemData item = new RestApiSaveItemData();
        item.setBillIndex(index);
        // Everything runs inside one try, so any runtime failure, including the missing-record
        // exception below, becomes a header error on this item instead of propagating.
        try {
            String pk = type.getPrimaryKey().getName();
            Object id = values.get(pk);
            // A blank or absent id skips the load; otherwise the text id goes through
            // convertPKValueType before loading.
            DynamicObject bill = StringUtils.isBlank(id) ? null : BusinessDataServiceHelper.loadSingle(
                    NcEntityTypeUtil.convertPKValueType(type, String.valueOf(id)), entity);
            // Reached both when the id is missing and when no stored record has that id.
            if (bill == null) {
                throw new RestApiException(ResManager.loadKDString("id 为 %1$s 的记录不存在", "BillDataHelper_8",
                        "bos-nocode-core", id));
            }
            List<RestApiSaveRowErrorData> errors = new ArrayList<>();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().equalsIgnoreCase(pk)) {
                    continue;
                }
                // The lookup uses the main type, so only collections directly on the bill header
                // are found.
                IDataEntityProperty p = findProperty(type, e.getKey());
                // Every key other than the id must name an entry collection whose value is a list;
                // anything else is a header error and that key is skipped, e.g. {id: 1, qty: 5}
                // fails for qty.
                if (!(p instanceof DynamicCollectionProperty) || ((DynamicCollectionProperty) p).isMulBasedata()
                        || !(e.getValue() instanceof List)) {
                    addError(errors, -1, ResManager.loadKDString("子单据体 %1$s 不存在或其值不是行的列表",
                            "BillDataHelper_6", "bos-nocode-core", e.getKey()));
                    continue;
                }
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(p.getName());
                List<Object> given = (List<Object>) e.getValue();
                for (int i = 0; i < given.size(); i++) {
                    Object row = given.get(i);
                    // Appending fills a fresh row using the list index as its error row and adds
                    // it even if fill reported errors; the save below is then skipped anyway.
                    if (append && row instanceof Map) {
                        DynamicObject newRow = rows.getDynamicObjectType().createInstance();
                        fill(newRow, (Map<String, Object>) row, i, errors);
                        rows.add(newRow);
                    } else if (!append) {
                        // Deletion accepts a bare row id or a map with an id and compares them as
                        // text, so 5 and "5" match the same row.
                        Object rowId = row instanceof Map ? ((Map<?, ?>) row).get("id") : row;
                        // removeIf returns false when nothing matched, and that is reported; every
                        // row with that id is removed.
                        if (!rows.removeIf(r -> String.valueOf(r.getPkValue()).equals(String.valueOf(rowId)))) {
                            addError(errors, i, ResManager.loadKDString("行 %1$s 不存在", "BillDataHelper_7",
                                    "bos-nocode-core", rowId));
                        }
                    } else {
                        // Reached only in append mode with a non-map item.
                        addError(errors, i, ResManager.loadKDString("行数据应为对象", "BillDataHelper_3", "bos-nocode-core"));
                    }
                }
            }
            // Required fields are checked only when there are no input errors, so the reply lists
            // either input errors or missing fields, not both.
            if (errors.isEmpty()) {
                errors = checkRequired(bill);
            }
            // Set before the error check so a failed item still identifies the bill.
            item.setId(String.valueOf(bill.getPkValue()));
            item.setNumber(number(bill));
            if (!errors.isEmpty()) {
                item.getErrors().addAll(errors);
                return item;
            }
            // This is the only save, so any error above leaves the stored bill unchanged;
            // billStatus turns true only after save returns.
            SaveServiceHelper.save(new DynamicObject[]{bill});
            item.setBillStatus(true);
        } catch (RuntimeException e) {
            // A save failure also ends here, after id and number were set; addError sets the
            // status false again.
            item.addError(e);
        }
        return item;
    }

    /** 设计属性 FieldRequired 为 1 或 3 的字段须有值 */
    public static List<RestApiSaveRowErrorData> checkRequired(DynamicObject obj) {
        List<RestApiSaveRowErrorData> errors = new ArrayList<>();
        // Header checks use -1; entry rows recurse with their 0-based position.
        checkRequired(obj, -1, errors);
        return errors;
    }

    private static void checkRequired(DynamicObject obj, int rowIndex, List<RestApiSaveRowErrorData> errors) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(p.getName());
            // Entry collections are never tested as a whole; each row is checked under its own
            // index instead.
            if (p instanceof DynamicCollectionProperty && value instanceof DynamicObjectCollection
                    && !((DynamicCollectionProperty) p).isMulBasedata()) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                for (int i = 0; i < rows.size(); i++) {
                    checkRequired(rows.get(i), i, errors);
                }
            } else if (isRequired(p) && (value == null || StringUtils.isBlank(value)
                    || value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                // A value counts as missing when it is null, blank text, or an empty collection
                // such as a multi-select value with nothing chosen.
                addError(errors, rowIndex, ResManager.loadKDString("请填写“%1$s”。", "BillDataHelper_4",
                        "bos-nocode-core", displayName(p)));
            }
        }
    }

    private static boolean isRequired(IDataEntityProperty p) {
        Object designed = p instanceof DynamicProperty ? ((DynamicProperty) p).getCustomProperty("FieldRequired") : null;
        // Compared as text, so both an Integer 1 and the string "1" count as required.
        return designed != null && ("1".equals(designed.toString()) || "3".equals(designed.toString()));
    }

    public static String displayName(IDataEntityProperty p) {
        Object name = p instanceof DynamicProperty ? ((DynamicProperty) p).getCustomProperty("Name") : null;
        if (name instanceof Map) {
            // The Name design property may be a map from language code to text: the current
            // language wins, then zh_CN, then the field's own name.
            Object text = ((Map<?, ?>) name).get(ResManager.getLanguage());
            name = text != null ? text : ((Map<?, ?>) name).get("zh_CN");
        }
        return name == null || StringUtils.isBlank(name) ? p.getName() : name.toString();
    }

    public static void addError(List<RestApiSaveRowErrorData> errors, int rowIndex, String msg) {
        // Messages for an index already in the list join that entry's set, so a list built only
        // through this method holds each index once and a repeated message is kept once.
        for (RestApiSaveRowErrorData e : errors) {
            if (e.getRowIndex() == rowIndex) {
                e.getRowMsg().add(msg);
                return;
            }
        }
        RestApiSaveRowErrorData error = new RestApiSaveRowErrorData();
        error.setRowIndex(rowIndex);
        // A mutable HashSet so later messages for the same row can be added.
        error.setRowMsg(new HashSet<>(Collections.singleton(msg)));
        errors.add(error);
    }

    /** 单据编码：number 或 billno 字段的值 */
    public static String number(DynamicObject obj) {
        // number wins over billno when both exist, and a type with neither gives null.
        for (String key : new String[]{"number", "billno"}) {
            if (obj.getDynamicObjectType().getProperty(key) != null) {
                return obj.getString(key);
            }
        }
        return null;
    }

    /** 全部成功时状态为真；否则带出各失败记录的错误信息 */
    public static RestApiServiceData<List<RestApiSaveItemData>> saveResult(List<RestApiSaveItemData> items, long start) {
        // ofTrue fills in status, data and elapsed time first; a failure then only flips the
        // status and adds a code and message, so the items stay in the response either way.
        RestApiServiceData<List<RestApiSaveItemData>> data = RestApiServiceData.ofTrue(items,
                System.currentTimeMillis() - start);
        // Only failed items contribute; with the default texts, item 2 with a header error and a
        // row 0 error gives "第2条表单记录：msg，第1行：msg", and items are joined by the full-width
        // semicolon.
        String message = items.stream().filter(i -> !i.isBillStatus())
                .map(i -> ResManager.loadKDString("第%1$s条表单记录：%2$s", "BillDataHelper_9", "bos-nocode-core",
                        i.getBillIndex(), i.getErrors().stream().map(BillDataHelper::rowText).collect(Collectors.joining("，"))))
                .collect(Collectors.joining("；"));
        // Every failed item adds at least its prefix text, so the message is empty exactly when
        // all items succeeded.
        if (!message.isEmpty()) {
            data.setStatus(false);
            data.setErrorCode(RestApiErrorCode.ERROR.getStatusCode());
            data.setMessage(message);
        }
        return data;
    }

    private static String rowText(RestApiSaveRowErrorData e) {
        String msgs = String.join("，", e.getRowMsg());
        // Header errors (-1) show their messages alone, while entry rows print 1-based, e.g.
        // rowIndex 0 is shown as row 1.
        return e.getRowIndex() < 0 ? msgs : ResManager.loadKDString("第%1$s行：%2$s", "BillDataHelper_5",
                "bos-nocode-core", e.getRowIndex() + 1, msgs);
    }
}
