/*
 * Null-safe field readers. Each typed reader goes through getDynamicObjectData, which returns null
 * for a null object or a property the object lacks, and then converts the value.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 空安全地读取 DynamicObject 的字段：对象为空或没有该字段时得到空值
 */
public class DynamicObjDataUtil {

    private DynamicObjDataUtil() {
    }

    public static Object getDynamicObjectData(DynamicObject obj, String key) {
        // Checking containsProperty first means an unknown key yields null instead of reaching
        // get.
        if (obj == null || !obj.containsProperty(key)) {
            return null;
        }
        return obj.get(key);
    }

    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        Object value = getDynamicObjectData(obj, key);
        // A value of any other type, such as a bare id, also yields null.
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** 文本值，空时为 "" */
    public static String getDynamicObjectStringData(DynamicObject obj, String key) {
        Object value = getDynamicObjectData(obj, key);
        // getString is used only once the value is known to be present.
        return value == null ? "" : obj.getString(key);
    }

    public static Boolean getDynamicObjectBooleanData(DynamicObject obj, String key) {
        // A missing object or field gives false, not null.
        return getDynamicObjectData(obj, key) != null && obj.getBoolean(key);
    }
}
