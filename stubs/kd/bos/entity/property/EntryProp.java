// Stand-in for the host platform: an entry (collection) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    public EntryProp(String name) {
        super(name);
    }
}
