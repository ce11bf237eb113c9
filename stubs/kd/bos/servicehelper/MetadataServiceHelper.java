// Stand-in for the host platform: entity metadata, read from the objects held for that entity.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return Store.type(entity);
    }
}
