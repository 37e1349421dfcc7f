/*
 * Turns stored filter conditions into two forms: getFilterInfo writes a formula text that tests
 * the form's own field values, and getFilters builds QFilter objects for database queries.
 * getQueryFormRecord ties them together: it resolves "${model.x}" placeholders with
 * parseExpression, queries the configured form for one row through getFilters, and copies chosen
 * source fields under target field names. Both builders share getOperate, which maps a condition's
 * compareType id to an operator, and getValues, which unwraps {"fieldValue": v} entries.
 */
package kd.bos.nocode.mservice.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.nocode.ext.metadata.entity.filter.CompareType;
import kd.bos.nocode.ext.metadata.entity.filter.NoCodeFilterMetadata;
import kd.bos.nocode.mservice.NoCodeDefValueCalculatorService;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class NoCodeDefValueCalculatorServiceImpl implements NoCodeDefValueCalculatorService {
    private static final String FIELD_VALUE = "fieldValue";

    @Override
    public String getFilterInfo(List<Map<String, Object>> filterInfos, String formId) {
        // Each condition yields one clause; the clauses are parenthesised and joined with "&&", so
        // a null or empty list yields an empty string.
        List<String> conditions = new ArrayList<>();
        for (Map<String, Object> info : filterInfos == null ? Collections.<Map<String, Object>>emptyList() : filterInfos) {
            String field = (String) info.get("fieldName");
            List<Object> values = getValues(info);
            // The first value goes through literal, so a condition without values compares against
            // the word null.
            String first = values.isEmpty() ? "null" : literal(values.get(0));
            String text = field + ".toString()";
            switch (getOperate(info)) {
                case "<>":
                    conditions.add(field + " != " + first);
                    break;
                case ">":
                case ">=":
                case "<":
                case "<=":
                    conditions.add(field + " " + getOperate(info) + " " + first);
                    break;
                case "like":
                    // The value is always quoted as text, so a value 12 gives
                    // f.toString().contains('12').
                    conditions.add(text + ".contains(" + quote(String.valueOf(values.get(0))) + ")");
                    break;
                case "not like":
                    conditions.add("!(" + text + ".contains(" + quote(String.valueOf(values.get(0))) + "))");
                    break;
                case "in":
                case "ni":
                    String list = values.stream().map(v -> quote(String.valueOf(v))).collect(Collectors.joining(", "));
                    // Values are matched as text, e.g. "ni" with [a, b] gives !(f.toString() =~
                    // ['a', 'b']).
                    conditions.add(("in".equals(getOperate(info)) ? "" : "!") + "(" + text + " =~ [" + list + "])");
                    break;
                case "is null":
                    // An empty text counts as null here, so a blank text field matches "is null"
                    // and fails "is not null".
                    conditions.add("(" + field + " == null || " + field + " == '')");
                    break;
                case "is not null":
                    conditions.add("(" + field + " != null && " + field + " != '')");
                    break;
                case "between":
                case "not between":
                    // Only the first and last values are bounds: [1, 5] gives (f >= 1 && f <= 5),
                    // and "not between" negates that whole pair.
                    String between = "(" + field + " >= " + first + " && " + field + " <= " + literal(values.get(values.size() - 1)) + ")";
                    conditions.add("between".equals(getOperate(info)) ? between : "!" + between);
                    break;
                default:
                    // Any other operator, including the "=" used for an unknown compareType,
                    // becomes an equality test.
                    conditions.add(field + " == " + first);
            }
        }
        return conditions.stream().map(c -> "(" + c + ")").collect(Collectors.joining(" && "));
    }

    @Override
    public Map<String, Object> getQueryFormRecord(String expression, RaiseEventSource source, IDataModel model) {
        // The expression is JSON whose "value" holds formId, filterInfos, result (sourceField and
        // targetField pairs) and optional sortInfos.
        Map<String, Object> valMap = SerializationUtils.fromJsonString(expression, Map.class);
        Map<String, Object> configs = (Map<String, Object>) valMap.get("value");
        String formId = (String) configs.get("formId");
        List<Map<String, Object>> filterInfos = (List<Map<String, Object>>) configs.getOrDefault("filterInfos", new ArrayList<>());
        List<Map<String, Object>> result = (List<Map<String, Object>>) configs.getOrDefault("result", Collections.emptyList());
        // Placeholders must be resolved before getFilters reads the values, because
        // parseExpression rewrites filterInfos in place.
        parseExpression(filterInfos, model);
        StringBuilder select = new StringBuilder("id");
        for (Map<String, Object> map : result) {
            String sourceField = (String) map.get("sourceField");
            // The select list always starts with id; the result's source fields follow in their
            // listed order.
            if (!"id".equals(sourceField) && select.indexOf("," + sourceField + ",") == -1) {
                select.append(',').append(sourceField);
            }
        }
        List<String> orders = new ArrayList<>();
        for (Map<String, Object> sort : (List<Map<String, Object>>) configs.getOrDefault("sortInfos", Collections.emptyList())) {
            // Only an isAsc of exactly false sorts descending; a missing or other value sorts
            // ascending, e.g. {number: "date", isAsc: false} gives "date desc".
            orders.add(sort.get("number") + (Boolean.FALSE.equals(sort.get("isAsc")) ? " desc" : " asc"));
        }
        // At most one row is loaded; without sortInfos the row with the highest id is taken.
        DynamicObject[] records = BusinessDataServiceHelper.load(NcEntityTypeUtil.getRealBillEntityNumber(formId), select.toString(),
                getFilters(filterInfos, formId), orders.isEmpty() ? "id desc" : String.join(",", orders), 1);
        if (records.length == 0) {
            return null;
        }
        Map<String, Object> record = new HashMap<>();
        for (Map<String, Object> map : result) {
            String targetField = (String) map.get("targetField");
            // Only the text after the last dot of targetField is the key, e.g. "entry.amount" is
            // stored as "amount".
            record.put(targetField.substring(targetField.lastIndexOf('.') + 1), records[0].get((String) map.get("sourceField")));
        }
        return record;
    }

    @Override
    public void parseExpression(List<Map<String, Object>> filterInfos, IDataModel model) {
        // filterInfos must not be null here, unlike in getFilters and getFilterInfo.
        for (Map<String, Object> info : filterInfos) {
            Object value = info.get("value");
            // A JSON text value is parsed, and the parsed list, not the text, is written back at
            // the end of each pass.
            List<Object> values = value instanceof String ? SerializationUtils.fromJsonStringToList((String) value, Object.class) : (List<Object>) value;
            for (Object obj : values == null ? Collections.emptyList() : values) {
                if (obj instanceof Map && ((Map<String, Object>) obj).get(FIELD_VALUE) instanceof String) {
                    Map<String, Object> val = (Map<String, Object>) obj;
                    String fieldValue = (String) val.get(FIELD_VALUE);
                    if (fieldValue.contains("${model")) {
                        // Only the first path segment is read from the model:
                        // "${model.customer.name}" gives key "customer", whose value goes through
                        // getOriginalValue.
                        String key = fieldValue.replace("${model.", "").replace("}", "").split("\\.")[0];
                        val.put(FIELD_VALUE, NcEntityTypeUtil.getOriginalValue(model.getProperty(key), model.getValue(key)));
                    }
                }
            }
            info.put("value", values);
        }
    }

    @Override
    public QFilter[] getFilters(List<Map<String, Object>> filterInfos, String formId) {
        List<QFilter> filters = new ArrayList<>();
        for (Map<String, Object> info : filterInfos == null ? Collections.<Map<String, Object>>emptyList() : filterInfos) {
            String field = (String) info.get("fieldName");
            List<Object> values = getValues(info);
            Object first = values.isEmpty() ? null : values.get(0);
            String operate = getOperate(info);
            switch (operate) {
                case "like":
                case "not like":
                    // Both sides get % so the value is matched anywhere; with no values the
                    // pattern becomes "%null%".
                    filters.add(new QFilter(field, operate, "%" + first + "%"));
                    break;
                case "in":
                case "ni":
                    // "ni" maps to QFilter's "not in", and the whole value list is passed.
                    filters.add(new QFilter(field, "in".equals(operate) ? "in" : "not in", values));
                    break;
                case "is null":
                case "is not null":
                    filters.add(new QFilter(field, operate, null));
                    break;
                case "between":
                    // Range bounds are the first and last values: between keeps >= first and <=
                    // last, while not between keeps < first or > last, so [1, 5] excludes 1
                    // through 5.
                    filters.add(new QFilter(field, ">=", first).and(field, "<=", values.get(values.size() - 1)));
                    break;
                case "not between":
                    filters.add(new QFilter(field, "<", first).or(field, ">", values.get(values.size() - 1)));
                    break;
                default:
                    filters.add(new QFilter(field, operate, first));
            }
        }
        return filters.toArray(new QFilter[0]);
    }

    private static String getOperate(Map<String, Object> info) {
        CompareType compareType = NoCodeFilterMetadata.get().getCompareTypeById((String) info.get("compareType"));
        // A missing or unknown compareType id falls back to "=".
        return compareType == null ? "=" : compareType.getOperate();
    }

    /**
     * The plain values of a condition: {"fieldValue": v} entries give v.
     */
    private static List<Object> getValues(Map<String, Object> info) {
        Object value = info.get("value");
        // A text value is parsed as a JSON list, a single non-list value is wrapped, and null
        // gives an empty list.
        List<Object> values = value instanceof String ? SerializationUtils.fromJsonStringToList((String) value, Object.class)
                : value instanceof List ? (List<Object>) value : value == null ? new ArrayList<>() : Collections.singletonList(value);
        return values.stream().map(v -> v instanceof Map ? ((Map<String, Object>) v).get(FIELD_VALUE) : v).collect(Collectors.toList());
    }

    /**
     * Numbers stay numbers, anything else becomes a quoted text.
     */
    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        String text = value.toString();
        // Numeric-looking text such as "-3.5" stays unquoted, while "1e3" or "3." is quoted as
        // text.
        return text.matches("-?\\d+(\\.\\d+)?") ? text : quote(text);
    }

    private static String quote(String text) {
        // Backslashes are escaped before quotes so the backslash added for a quote is not doubled,
        // e.g. it's becomes 'it\'s'.
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
