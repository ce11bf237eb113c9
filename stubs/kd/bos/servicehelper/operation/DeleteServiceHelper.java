// Stand-in for the host platform: deletes stored objects straight away (no operation, no plug-ins).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Deletes the stored objects of an entity that the filters match; gives how many. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject o : Query.find(entity, filters)) {
            Store.remove(entity, o.getPkValue());
            count++;
        }
        return count;
    }
}
