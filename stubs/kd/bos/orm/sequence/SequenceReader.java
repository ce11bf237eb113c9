// Stand-in for the host platform: reads new primary keys from the store's one id sequence.
package kd.bos.orm.sequence;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.host.Store;

public class SequenceReader {
    /**
     * The route is ignored in this stub: every id comes from the store's single sequence.
     */
    public SequenceReader(DBRoute route) {
    }

    /** Gives each object without an id (null or 0) a new one. */
    public void autoSetPrimaryKey(DynamicObject[] objects, IDataEntityType type) {
        for (DynamicObject o : objects) {
            if (Store.noId(o)) {
                o.set("id", Store.nextId());
            }
        }
    }
}
