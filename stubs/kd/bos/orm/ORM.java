// Stand-in for the host platform: the ORM entry point, querying the in-memory store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, select, filters, null);
    }

    public kd.bos.dataentity.entity.DynamicObject newDynamicObject(String entity) {
        return kd.bos.host.Store.newObject(entity);
    }

    public boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }
}
