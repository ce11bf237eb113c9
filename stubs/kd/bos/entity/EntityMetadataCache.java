// Stand-in for the host platform: entity metadata, read from the objects held for that entity.
package kd.bos.entity;

import kd.bos.host.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Store.type(entity);
    }
}
