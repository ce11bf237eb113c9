// Stand-in for the host platform: a record of a named entity type; any property can be set and read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The values set on this object, by property name (the stand-in's own view). */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (type.getEntryTypes().containsKey(name)) {
            return getDynamicObjectCollection(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            return null;
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            if (ref == null && values.containsKey(name.substring(0, name.length() - 3))) {
                return 0L;
            }
        }
        if (values.containsKey(name + "_id")) {
            // a reference set only by its id ("x_id") reads as that id
            return values.get(name + "_id");
        }
        return null;
    }

    /**
     * Any name can be set here and is then registered on the type, whereas the platform expects a
     * property to be declared on the entity type.
     */
    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection given = (DynamicObjectCollection) value;
            if (given.getParent() != null && given.getParent() != this
                    || !(given instanceof MulBasedataDynamicObjectCollection) && given.getDynamicObjectType() == null) {
                DynamicObjectCollection own = given instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(type.getEntryType(name), this)
                        : new DynamicObjectCollection(type.getEntryType(name), this);
                own.addAll(given);
                value = own;
            } else {
                given.setParent(this);
                for (DynamicObject row : given) {
                    if (!(given instanceof MulBasedataDynamicObjectCollection)) {
                        row.setParent(this);
                    }
                }
            }
        }
        if (name.endsWith("_id") && !values.containsKey(name) && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) values.get(name.substring(0, name.length() - 3));
            if (value == null || !value.equals(ref.getPkValue())) {
                values.put(name.substring(0, name.length() - 3), null);
            }
        }
        values.put(name, value);
        type.registerProperty(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (v == null && name.indexOf('.') > 0 && !values.containsKey(name)) {
            Object nested = get(name);
            if (nested instanceof DynamicObjectCollection) {
                return (DynamicObjectCollection) nested;
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name), this);
        values.put(name, rows);
        type.registerProperty(name, rows);
        return rows;
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String pattern = s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(s.replace('T', ' '));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
