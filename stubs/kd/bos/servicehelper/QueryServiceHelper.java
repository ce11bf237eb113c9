// Stand-in for the host platform: queries on the in-memory store ("a, b.c, entry.d as x").
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return rows(entity, Query.select(entity, select, filters, orderBy, top));
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, select, filters, orderBy, -1);
    }

    /**
     * The algoKey argument is ignored in this stub, and the data set is built from rows already
     * read into memory; on the platform, algoKey names the query for the algo engine that runs it.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String> names = new ArrayList<>();
        Query.columns(select).forEach(c -> names.add(c.alias));
        return DataSet.of(names, Query.select(entity, select, filters, orderBy, top));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.find(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.stored(entity, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : Query.select(entity, "id", filters, orderBy, top)) {
            if (!ids.contains(row.get("id"))) {
                ids.add(row.get("id"));
            }
        }
        return ids;
    }

    private static DynamicObjectCollection rows(String entity, List<Map<String, Object>> rows) {
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Map<String, Object> r : rows) {
            DynamicObject o = new DynamicObject(type);
            r.forEach(o::set);
            result.add(o);
        }
        return result;
    }
}
