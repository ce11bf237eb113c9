// Stand-in for the host platform: selects "a, b.c, entry.d as x" from the stored objects of an entity.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** One selected path and the name it is returned under. */
    public static final class Column {
        public final String path;
        public final String alias;

        Column(String path, String alias) {
            this.path = path;
            this.alias = alias;
        }
    }

    public static List<Column> columns(String select) {
        List<Column> cols = new ArrayList<>();
        if (select == null || select.trim().isEmpty()) {
            return cols;
        }
        for (String part : select.split(",(?![^(]*\\))")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] words = s.split("\\s+");
            if (words.length >= 3 && "as".equalsIgnoreCase(words[words.length - 2])) {
                cols.add(new Column(words[0], words[words.length - 1]));
            } else if (words.length == 2) {
                cols.add(new Column(words[0], words[1]));
            } else {
                cols.add(new Column(s, s));
            }
        }
        return cols;
    }

    /** Every value a path takes on an object; entries named in ctx are fixed to that row. */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> ctx) {
        List<Object> current = new ArrayList<>();
        current.add(obj);
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            List<Object> next = new ArrayList<>();
            String rest = String.join(".", java.util.Arrays.copyOfRange(segs, i, segs.length));
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject d = live((DynamicObject) o);
                if (i > 0 && d.getValues().containsKey(rest)) {
                    next.add(d.get(rest));
                    continue;
                }
                String seg = segs[i];
                if (ctx != null && ctx.containsKey(seg) && d.getDynamicObjectType().getEntryTypes().containsKey(seg)) {
                    next.add(ctx.get(seg));
                    continue;
                }
                Object v = d.get(seg);
                if (v instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) v);
                } else {
                    next.add(v instanceof DynamicObject ? live((DynamicObject) v) : v);
                }
            }
            current = next;
            if (current.stream().noneMatch(v -> v instanceof DynamicObject) && i < segs.length - 1) {
                // a path that runs on past a plain value reads as null
                return current.stream().allMatch(v -> v == null) ? current : java.util.Collections.singletonList(null);
            }
        }
        return current;
    }

    /** A referenced object as it stands in the store now, or itself when it is not stored. */
    public static DynamicObject live(DynamicObject ref) {
        if (ref.getParent() == null && ref.getPkValue() != null) {
            DynamicObject stored = Store.stored(ref.getDynamicObjectType().getName(), ref.getPkValue());
            if (stored != null) {
                return stored;
            }
        }
        return ref;
    }

    public static boolean matches(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> ctx) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.test(p -> resolve(obj, p, ctx))) {
                return false;
            }
        }
        return true;
    }

    /** The stored objects of an entity that the filters match (the stored instances). */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject o : Store.stored(entity)) {
            if (matches(o, filters, null)) {
                found.add(o);
            }
        }
        return found;
    }

    /** The entries (outermost first) that a path runs through on a type. */
    static List<String> entryChain(DynamicObjectType type, String path) {
        List<String> chain = new ArrayList<>();
        DynamicObjectType t = type;
        for (String seg : path.split("\\.")) {
            DynamicObjectType entry = t.getEntryTypes().get(seg);
            if (entry == null) {
                break;
            }
            chain.add(seg);
            t = entry;
        }
        return chain;
    }

    /** Rows of the selected columns: one a matching bill, or one a matching entry row when entry fields are selected. */
    public static List<Map<String, Object>> select(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<Column> cols = columns(select);
        DynamicObjectType type = Store.type(entity);
        List<String> chain = new ArrayList<>();
        for (Column c : cols) {
            List<String> ch = entryChain(type, c.path);
            if (ch.size() > chain.size()) {
                chain = ch;
            }
        }
        List<Found> found = new ArrayList<>();
        for (DynamicObject bill : Store.stored(entity)) {
            for (Map<String, DynamicObject> ctx : contexts(bill, chain)) {
                if (matches(bill, filters, ctx)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (Column c : cols) {
                        row.put(c.alias, c.path.contains("(")
                                ? Expr.eval(c.path, f -> plain(first(resolve(bill, f, ctx))))
                                : plain(first(resolve(bill, c.path, ctx))));
                    }
                    found.add(new Found(row, bill, ctx));
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Found> cmp = null;
            for (String part : orderBy.split(",")) {
                String[] w = part.trim().split("\\s+");
                boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
                Comparator<Found> c = (a, b) -> QFilter.order(a.sortKey(w[0]), b.sortKey(w[0]));
                c = desc ? c.reversed() : c;
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            found.sort(cmp);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Found f : found) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            rows.add(f.row);
        }
        return rows;
    }

    /** A selected row, with the bill and entry rows it was read from (to sort by paths not selected). */
    private record Found(Map<String, Object> row, DynamicObject bill, Map<String, DynamicObject> ctx) {
        Object sortKey(String path) {
            return row.containsKey(path) ? row.get(path) : plain(first(resolve(bill, path, ctx)));
        }
    }

    private static List<Map<String, DynamicObject>> contexts(DynamicObject bill, List<String> chain) {
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        ctxs.add(new LinkedHashMap<>());
        for (String entry : chain) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : ctxs) {
                DynamicObject parent = bill;
                for (DynamicObject row : ctx.values()) {
                    parent = row;
                }
                if (parent == null) {
                    next.add(ctx);
                    continue;
                }
                DynamicObjectCollection rows = parent.getDynamicObjectCollection(entry);
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                    c.put(entry, null);
                    next.add(c);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                    c.put(entry, row);
                    next.add(c);
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** What a query returns for a value: a referenced object gives its id. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            return null;
        }
        return v;
    }
}
