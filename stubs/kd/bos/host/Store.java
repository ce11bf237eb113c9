// Stand-in for the host platform: the in-memory store of bills per entity, and the entity types.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
    /** The open transactions, innermost first: the store as it was when each began, and the bills it touched. */
    private static final Deque<Object[]> OPEN = new ArrayDeque<>();

    private Store() {
    }

    /** Empties the store (types and the id sequence stay). */
    public static synchronized void reset() {
        bills = new LinkedHashMap<>();
        OPEN.clear();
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
            touch(entity, key(id));
        }
    }

    /** Gives the object and its rows ids where missing, and stores a copy of it. */
    public static synchronized Object save(DynamicObject bill) {
        assignIds(bill);
        String entity = bill.getDynamicObjectType().getName();
        bills.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(bill.getPkValue()), copy(bill));
        touch(entity, key(bill.getPkValue()));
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

    /** Opens a transaction: the store as it is now, to be put back on rollback, and what is saved or removed in it. */
    static synchronized void begin() {
        Map<String, LinkedHashMap<Object, DynamicObject>> snap = new LinkedHashMap<>();
        bills.forEach((entity, m) -> {
            LinkedHashMap<Object, DynamicObject> c = new LinkedHashMap<>();
            m.forEach((id, o) -> c.put(id, copy(o)));
            snap.put(entity, c);
        });
        OPEN.push(new Object[]{snap, new LinkedHashSet<List<Object>>()});
    }

    /**
     * Closes the innermost transaction keeping its work; one of its own puts that work into what the transactions
     * around it go back to, so that it stays when they roll back.
     */
    @SuppressWarnings("unchecked")
    static synchronized void commit(boolean ownTransaction) {
        Set<List<Object>> touched = (Set<List<Object>>) OPEN.pop()[1];
        if (!ownTransaction) {
            if (!OPEN.isEmpty()) {
                ((Set<List<Object>>) OPEN.peek()[1]).addAll(touched);
            }
            return;
        }
        for (Object[] outer : OPEN) {
            Map<String, LinkedHashMap<Object, DynamicObject>> snap = (Map<String, LinkedHashMap<Object, DynamicObject>>) outer[0];
            for (List<Object> t : touched) {
                DynamicObject now = stored((String) t.get(0), t.get(1));
                if (now == null) {
                    snap.getOrDefault(t.get(0), new LinkedHashMap<>()).remove(t.get(1));
                } else {
                    snap.computeIfAbsent((String) t.get(0), k -> new LinkedHashMap<>()).put(t.get(1), copy(now));
                }
            }
        }
    }

    /** Puts the store back as it was when the innermost transaction began. */
    @SuppressWarnings("unchecked")
    static synchronized void rollback() {
        bills = (Map<String, LinkedHashMap<Object, DynamicObject>>) OPEN.pop()[0];
    }

    @SuppressWarnings("unchecked")
    private static void touch(String entity, Object key) {
        if (!OPEN.isEmpty()) {
            ((Set<List<Object>>) OPEN.peek()[1]).add(List.of(entity, key));
        }
    }
}
