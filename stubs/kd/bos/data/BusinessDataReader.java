// Stand-in for the host platform: fills the referenced objects of bills from the store.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class BusinessDataReader {
    /** Replaces each reference (an object with an id, outside any entry) by the stored object it names, in the bills and their entries. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object o : dataEntities) {
            if (o instanceof DynamicObject) {
                fill((DynamicObject) o);
            }
        }
    }

    private static void fill(DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getParent() != null) {
                        fill(row);
                    }
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                if (ref.getParent() == null && ref.getPkValue() != null) {
                    DynamicObject stored = Store.load(ref.getDynamicObjectType().getName(), ref.getPkValue());
                    if (stored != null) {
                        e.setValue(stored);
                    }
                }
            }
        }
    }
}
