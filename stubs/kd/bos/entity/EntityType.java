// Stand-in for the host platform: an entity type (a bill's header or one of its entries).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private String displayName;
    private String alias;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName != null ? displayName : getName());
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias != null ? alias : "t_" + getName();
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DynamicObjectType getParent() {
        return getParentType();
    }

    /** A property of this type or of any of its entries, by name. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (DynamicObjectType entry : getEntryTypes().values()) {
            if (entry instanceof EntityType) {
                p = ((EntityType) entry).findProperty(name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /** This type and its entries, at any depth, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (DynamicObjectType entry : getEntryTypes().values()) {
            all.putAll(((EntityType) entry).getAllEntities());
        }
        return all;
    }

    /** The fields of this type and of its entries, entries themselves left out. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!getEntryTypes().containsKey(p.getName())) {
                all.put(p.getName(), p);
            }
        }
        for (DynamicObjectType entry : getEntryTypes().values()) {
            all.putAll(((EntityType) entry).getAllFields());
        }
        return all;
    }
}
