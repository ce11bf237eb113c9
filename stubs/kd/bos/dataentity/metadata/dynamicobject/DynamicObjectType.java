// Stand-in for the host platform: a named, schemaless entity type; its properties are those seen on its objects.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private DynamicObjectType parentType;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public DynamicObjectType getParentType() {
        return parentType;
    }

    /** Every entity is held in the one database. */
    @Override
    public String getDBRouteKey() {
        return "basedata";
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    /** The type of the rows of entry (collection property) {@code entryName}, made on first use. */
    public DynamicObjectType getEntryType(String entryName) {
        return entryTypes.computeIfAbsent(entryName, n -> {
            DynamicObjectType t = (this instanceof EntryType) ? new SubEntryType(n) : new EntryType(n);
            t.parentType = this;
            return t;
        });
    }

    public Map<String, DynamicObjectType> getEntryTypes() {
        return entryTypes;
    }

    /** Records that a property was seen with the given value, choosing its kind from the value. */
    public void registerProperty(String propName, Object value) {
        IDataEntityProperty existing = properties.get(propName);
        if (existing != null && !(existing.getClass() == DynamicProperty.class && value != null)) {
            return;
        }
        DynamicProperty p;
        if (value instanceof MulBasedataDynamicObjectCollection) {
            p = new MulBasedataProp(propName);
        } else if (value instanceof DynamicObjectCollection) {
            getEntryType(propName); // an entry property gives the type its entry
            p = new EntryProp(propName);
        } else if (value instanceof DynamicObject) {
            p = new BasedataProp(propName, ((DynamicObject) value).getDynamicObjectType());
        } else if (existing == null) {
            p = new DynamicProperty(propName);
        } else {
            return;
        }
        p.setParent(this);
        if (existing != null) {
            properties.set(properties.indexOf(existing), p);
        } else {
            properties.add(p);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
