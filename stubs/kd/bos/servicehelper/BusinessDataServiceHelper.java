// Stand-in for the host platform: loads copies of stored bills; only a save persists them.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return Store.newObject(entity);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.load(type.getName(), pk);
            if (o != null) {
                found.add(o);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    /**
     * The select list is ignored in this stub: every loaded copy carries all stored properties,
     * not only the listed ones the platform would load.
     */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, filters, orderBy, -1);
        List<DynamicObject> found = new ArrayList<>();
        for (Object id : ids) {
            found.add(Store.load(entity, id));
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    /**
     * The select argument is ignored in this stub, so the copy holds every stored property.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        DynamicObject[] found = load(entity, select, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, select, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = Store.load(entity, pk);
            if (o != null) {
                found.put(o.getPkValue(), o);
            }
        }
        return found;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject o : Query.find(entity, filters)) {
            found.put(o.getPkValue(), Store.copy(o));
        }
        return found;
    }
}
