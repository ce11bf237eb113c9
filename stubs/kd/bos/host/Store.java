// Stand-in for the host platform: the in-memory store of bills per entity, and the entity types.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;

public final class Store {
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);
    private static Map<String, LinkedHashMap<Object, DynamicObject>> bills = new LinkedHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();

    private Store() {
    }

    /** Empties the store (types and the id sequence stay). */
    public static synchronized void reset() {
        bills = new LinkedHashMap<>();
        Host.resetServices();
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    public static void seedSequence(long atLeast) {
        SEQUENCE.accumulateAndGet(atLeast, Math::max);
    }

    public static synchronized MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, BillEntityType::new);
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(type(entity));
    }

    /** A stable key for an id, whatever its Java type. */
    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null) {
            return null;
        }
        if (id instanceof Number) {
            return new BigDecimal(id.toString()).longValue();
        }
        String s = id.toString().trim();
        if (s.matches("-?\\d+")) {
            return Long.parseLong(s);
        }
        return s;
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(bills.keySet());
    }

    /** The stored objects of an entity themselves (not copies). */
    public static synchronized List<DynamicObject> stored(String entity) {
        LinkedHashMap<Object, DynamicObject> m = bills.get(entity);
        return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
    }

    public static synchronized DynamicObject stored(String entity, Object id) {
        LinkedHashMap<Object, DynamicObject> m = bills.get(entity);
        if (m == null && entity != null && entity.indexOf('.') > 0) {
            return entryRow(entity, id);
        }
        return m == null ? null : m.get(key(id));
    }

    /** The stored row with that id of an entry of another bill, named "bill.entry" (or "bill.entry.subentry"). */
    private static DynamicObject entryRow(String path, Object id) {
        String[] parts = path.split("\\.");
        List<DynamicObject> rows = stored(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject row : rows) {
                if (row.getValues().get(parts[i]) instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) row.getValues().get(parts[i]));
                }
            }
            rows = next;
        }
        for (DynamicObject row : rows) {
            if (key(id) != null && key(id).equals(key(row.getPkValue()))) {
                return row;
            }
        }
        return null;
    }

    /** A copy of a stored object, or null. */
    public static DynamicObject load(String entity, Object id) {
        DynamicObject o = stored(entity, id);
        return o == null ? null : copy(o);
    }

    public static synchronized void remove(String entity, Object id) {
        LinkedHashMap<Object, DynamicObject> m = bills.get(entity);
        if (m != null) {
            m.remove(key(id));
        }
    }

    /** Gives the object and its rows ids where missing, and stores a copy of it. */
    public static synchronized Object save(DynamicObject bill) {
        assignIds(bill);
        String entity = bill.getDynamicObjectType().getName();
        bills.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(bill.getPkValue()), copy(bill));
        return bill.getPkValue();
    }

    /** Whether an object has no id yet (none, or 0). */
    public static boolean noId(DynamicObject obj) {
        return key(obj.getPkValue()) == null || Long.valueOf(0L).equals(key(obj.getPkValue()));
    }

    private static void assignIds(DynamicObject obj) {
        if (noId(obj)) {
            obj.set("id", nextId());
        } else if (obj.getPkValue() instanceof Integer || obj.getPkValue() instanceof Short) {
            obj.set("id", ((Number) obj.getPkValue()).longValue());
        }
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection && !(e.getValue() instanceof MulBasedataDynamicObjectCollection)) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    assignIds(row);
                    if (row.get("seq") == null) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    /** A deep copy of an object and its entries; references to other objects are kept as they are. */
    public static DynamicObject copy(DynamicObject src) {
        return copy(src, new IdentityHashMap<>());
    }

    private static DynamicObject copy(DynamicObject src, Map<DynamicObject, DynamicObject> done) {
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        done.put(src, dst);
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof MulBasedataDynamicObjectCollection) {
                MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(
                        ((DynamicObjectCollection) v).getDynamicObjectType(), dst);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, done));
                }
                dst.getValues().put(e.getKey(), rows);
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectType rowType = ((DynamicObjectCollection) v).getDynamicObjectType();
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType, dst);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, done));
                }
                dst.getValues().put(e.getKey(), rows);
            } else {
                dst.getValues().put(e.getKey(), v);
            }
        }
        return dst;
    }

    /** The whole store, copied, to be put back by {@link #restore}. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> snap = new LinkedHashMap<>();
        bills.forEach((entity, m) -> {
            LinkedHashMap<Object, DynamicObject> c = new LinkedHashMap<>();
            m.forEach((id, o) -> c.put(id, copy(o)));
            snap.put(entity, c);
        });
        return snap;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        bills = (Map<String, LinkedHashMap<Object, DynamicObject>>) snapshot;
    }
}
