// Stand-in for the host platform: rows with named fields, read once with hasNext/next or iterated.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** A DataSet of query rows, with the given field names in order. */
    public static DataSet of(List<String> fields, List<Map<String, Object>> rows) {
        List<Object[]> data = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            Object[] v = new Object[fields.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = r.get(fields.get(i));
            }
            data.add(v);
        }
        return new DataSet(new RowMeta(fields), data);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /** The rows not read yet. */
    public List<Object[]> remaining() {
        return new ArrayList<>(rows.subList(cursor, rows.size()));
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public DataSet copy() {
        return new DataSet(meta, remaining());
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    public DataSet orderBy(String[] order) {
        List<Object[]> sorted = remaining();
        Comparator<Object[]> cmp = null;
        for (String part : order) {
            String[] w = part.trim().split("\\s+");
            int idx = meta.getFieldIndex(w[0]);
            Comparator<Object[]> c = (a, b) -> QFilter.order(a[idx], b[idx]);
            if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            sorted.sort(cmp);
        }
        close();
        return new DataSet(meta, sorted);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, false);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }

    public DataSet union(DataSet other) {
        List<Object[]> r = remaining();
        r.addAll(other.remaining());
        close();
        other.close();
        return new DataSet(meta, r);
    }

    /** Keeps the rows the expression holds for ("a is not null", "b = 1 and c <> 'x'"). */
    public DataSet filter(String expression) {
        List<Object[]> kept = new ArrayList<>();
        for (Object[] r : remaining()) {
            if (Boolean.TRUE.equals(kd.bos.host.Expr.eval(expression, f -> r[meta.getFieldIndex(f)]))) {
                kept.add(r);
            }
        }
        close();
        return new DataSet(meta, kept);
    }

    /** Keeps the named fields ("a", "a as b"), in that order. */
    public DataSet select(String[] fields) {
        List<String> names = new ArrayList<>();
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] w = fields[i].trim().split("\\s+");
            idx[i] = meta.getFieldIndex(w[0]);
            names.add(w[w.length - 1]);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            Object[] v = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                v[i] = r[idx[i]];
            }
            out.add(v);
        }
        close();
        return new DataSet(new RowMeta(names), out);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(Arrays.toString(meta.getFieldNames()));
        for (Object[] r : rows.subList(cursor, rows.size())) {
            sb.append('\n').append(Arrays.toString(r));
        }
        return sb.toString();
    }
}
