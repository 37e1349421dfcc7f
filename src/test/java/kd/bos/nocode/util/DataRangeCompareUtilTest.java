/*
 * Checks the date-range filter validation, given either as a FilterItem or as a plain map, and the
 * defaults used for open range ends. An invalid range yields the label followed by a fixed
 * message, and a valid or non-range filter yields null.
 */
package kd.bos.nocode.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.nocode.ext.metadata.wf.info.FilterItem;

class DataRangeCompareUtilTest {
    /**
     * Builds the two-element JSON array a range filter carries: start value first, end value
     * second.
     */
    private static String range(String begin, String end) {
        return "[{\"fieldValue\":\"" + begin + "\"},{\"fieldValue\":\"" + end + "\"}]";
    }

    @Test
    void incompleteAndReversedRangesAreNamedAndOpenEndsDefaulted() {
        // An end made only of a space counts as missing, so the message is the label plus "不完整".
        assertEquals("日期不完整", DataRangeCompareUtil.isFilterValueValid2DateRange(new FilterItem("d", "datebetween", range("2024-01-02", " ")), "日期"));
        // An end one minute before the start day is reversed. This is checked for datenotbetween
        // as well as datebetween.
        assertEquals("日期不正确：结束日期不能早于开始日期",
                DataRangeCompareUtil.isFilterValueValid2DateRange(new FilterItem("d", "datenotbetween", range("2024-01-02", "2024-01-01 23:59")), "日期"));
        // Equal start and end dates are valid. A compare type other than a date range is never
        // checked.
        assertNull(DataRangeCompareUtil.isFilterValueValid2DateRange(new FilterItem("d", "datebetween", range("2024-01-02", "2024-01-02")), "日期"));
        assertNull(DataRangeCompareUtil.isFilterValueValid2DateRange(new FilterItem("d", "equal", "x"), "日期"));

        // The list is mutable so the same filter map can be tested with one value (incomplete) and
        // then two reversed values.
        List<Map<String, Object>> value = new ArrayList<>(List.of(Map.of("fieldValue", "2024-03-01")));
        Map<String, Object> filter = Map.of("compareType", "datebetween", "value", value);
        assertEquals("起止不完整", DataRangeCompareUtil.isFilterValueValid2DateRange(filter, "起止"));
        value.add(Map.of("fieldValue", "2024-02-01"));
        assertEquals("起止不正确：结束日期不能早于开始日期", DataRangeCompareUtil.isFilterValueValid2DateRange(filter, "起止"));
        assertNull(DataRangeCompareUtil.isFilterValueValid2DateRange(Map.of("compareType", "in", "value", List.of()), "起止"));

        // Both ends are empty. An empty start becomes 1970-01-01 and an empty end becomes
        // 9999-12-31, while a non-empty value is returned as given.
        List<Map<String, Object>> open = List.of(Map.of("key", "b", "fieldValue", ""), Map.of("key", "e", "fieldValue", ""));
        assertEquals("1970-01-01", DataRangeCompareUtil.getFieldValueWithDefault(open, open.get(0), ""));
        assertEquals("9999-12-31", DataRangeCompareUtil.getFieldValueWithDefault(open, open.get(1), null));
        assertEquals("2024-05-06", DataRangeCompareUtil.getFieldValueWithDefault(open, open.get(1), "2024-05-06"));
    }
}
