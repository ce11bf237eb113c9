/*
 * Turns field values into Long ids and tests ids for emptiness, so callers can treat references,
 * numbers and numeric text alike.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象取值工具
 */
public class MpdmDyObjUtils {

    private MpdmDyObjUtils() {
    }

    /**
     * The id held by a field value: a referenced object gives its primary key, a number or numeric
     * text gives itself. Null, blank or anything else gives 0.
     */
    public static Long getDyObjId(Object value) {
        if (value instanceof DynamicObject) {
            // A reference is replaced by its primary key, which is then handled like any other
            // value.
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            // Decimals are truncated by longValue, so 12.9 gives 12.
            return ((Number) value).longValue();
        }
        // Text is trimmed and must be whole digits with an optional minus sign, so " 42 " gives 42
        // but "4.2" gives 0. A digit string too long for a Long throws NumberFormatException.
        if (value != null && value.toString().trim().matches("-?\\d+")) {
            return Long.parseLong(value.toString().trim());
        }
        return 0L;
    }

    /** An id is empty when it is null or 0. */
    public static boolean isNotEmptyId(Long id) {
        return id != null && id != 0L;
    }
}
