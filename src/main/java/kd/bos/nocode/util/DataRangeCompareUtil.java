/*
 * Checks date-range filter conditions (between and not-between compare types) and fills in default
 * bounds for open range ends. Both validation overloads read a two-element list of maps whose
 * "fieldValue" entries hold the start date and then the end date. They return the property title
 * joined to a localized error, or null when the range is acceptable or the compare type is not a
 * date range. The default helpers turn a blank bound into 1970-01-01 for the start or 9999-12-31
 * for the end.
 */
package kd.bos.nocode.util;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;
import kd.bos.nocode.utils.DateTimeUtils;

public class DataRangeCompareUtil {

    private DataRangeCompareUtil() {}

    public static String isFilterValueValid2DateRange(FilterItem filter, String propTitle) {
        if (CompareTypeEnum.DATE_BETWEEN.getId().equals(filter.getCompareType())
            || CompareTypeEnum.DATE_NOT_BETWEEN.getId().equals(filter.getCompareType())) {
            // The filter value is JSON text, expected to be a list of exactly two maps with the
            // start first.
            List<Map<String, Object>> maps = SerializationUtils.fromJsonStringToList(filter.getValue(), Map.class);
            if (maps.size() != 2 || StringUtils.isBlank(maps.get(0).get("fieldValue"))
                || StringUtils.isBlank(maps.get(1).get("fieldValue"))) {
                return propTitle + ResManager.loadKDString("不完整", "DataRangeCompareUtil_0",
                    "bos-nocode-core");
            } else {
                // Any exception while reading or parsing the dates is swallowed, so an unparseable
                // or non-string value ends in a null result rather than an error message.
                try {
                    String fieldValueBegin = (String)maps.get(0).get("fieldValue");
                    Date dateBegin = DateTimeUtils.parseDate(fieldValueBegin);
                    String fieldValueEnd = (String)maps.get(1).get("fieldValue");
                    Date dateEnd = DateTimeUtils.parseDate(fieldValueEnd);
                    // before is strict, so equal start and end dates pass.
                    if (dateEnd.before(dateBegin)) {
                        return propTitle
                            + ResManager.loadKDString("不正确：结束日期不能早于开始日期", "DataRangeCompareUtil_1",
                                "bos-nocode-core");
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
        return null;
    }

    public static String isFilterValueValid2DateRange(Map<String, Object> map, String propTitle) {
        if (!isDateRangeCompare(map)) {
            return null;
        }
        // Unlike the FilterItem overload, blank fieldValue entries are not rejected here; they
        // reach the parse, and any exception it throws is swallowed.
        List<Map<String, Object>> maps = (List<Map<String, Object>>)map.get("value");
        if (maps == null || maps.isEmpty() || maps.size() != 2) {
            return propTitle + ResManager.loadKDString("不完整", "DataRangeCompareUtil_0",
                "bos-nocode-core");
        } else {
            try {
                String fieldValueBegin = (String)maps.get(0).get("fieldValue");
                Date dateBegin = DateTimeUtils.parseDate(fieldValueBegin);
                String fieldValueEnd = (String)maps.get(1).get("fieldValue");
                Date dateEnd = DateTimeUtils.parseDate(fieldValueEnd);
                if (dateEnd.before(dateBegin)) {
                    return propTitle
                        + ResManager.loadKDString("不正确：结束日期不能早于开始日期", "DataRangeCompareUtil_1",
                            "bos-nocode-core");
                }
            } catch (Exception ex) {
                // ignore
            }
        }
        return null;
    }

    public static boolean isDateRangeCompare(Map<String, Object> filterInfo) {
        if (filterInfo == null || filterInfo.isEmpty()) {
            return false;
        }
        return CompareTypeEnum.DATE_BETWEEN.getId().equals(filterInfo.get("compareType"))
            || CompareTypeEnum.DATE_NOT_BETWEEN.getId().equals(filterInfo.get("compareType"));
    }

    public static Object getFieldValueWithDefault(List<Map<String, Object>> valueList, Map<String, Object> theValue,
        Object fieldValue) {
        if (fieldValue != null && StringUtils.isNotBlank(fieldValue)) {
            return fieldValue;
        }
        // Position decides the bound: index 0 is the start, and any other index is treated as the
        // end, including -1 when theValue is not in the list.
        boolean isBegin = valueList.indexOf(theValue) == 0;
        return getFieldValueWithDefault(isBegin, fieldValue);
    }

    public static Object getFieldValueWithDefault(boolean isBegin, Object fieldValue) {
        if (fieldValue != null && StringUtils.isNotBlank(fieldValue)) {
            return fieldValue;
        }
        // Example: a blank start becomes 1970-01-01 and a blank end becomes 9999-12-31, so a
        // half-filled range still has two comparable bounds.
        if (isBegin) {
            return "1970-01-01";
        }
        return "9999-12-31";
    }
}
