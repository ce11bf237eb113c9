// Stand-in for the host platform: copies of data objects.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrmUtils {
    /** A deep copy of an object and its entries; with clearPrimaryKey the copy and its rows have no ids. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKey) {
        // onlyDbProperty is ignored: every value is copied, not only the stored ones.
        DynamicObject copy = Store.copy(source);
        if (clearPrimaryKey) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject o) {
        o.set("id", null);
        for (Object v : o.getValues().values()) {
            if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) v) {
                    clearIds(row);
                }
            }
        }
    }
}
