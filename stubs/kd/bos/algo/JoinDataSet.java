// Stand-in for the host platform: a join of two DataSets, built with on(...), select(...) and finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean leftOuter;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, boolean leftOuter) {
        this.left = left;
        this.right = right;
        this.leftOuter = leftOuter;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        String[] lf = leftFields != null ? leftFields : lm.getFieldNames();
        String[] rf = rightFields != null ? rightFields : rm.getFieldNames();
        List<String> names = new ArrayList<>();
        String[] exprs = new String[lf.length + rf.length];
        int[] li = columns(lf, lm, exprs, 0, names);
        int[] ri = columns(rf, rm, exprs, lf.length, names);
        List<Object[]> lrows = left.remaining();
        List<Object[]> rrows = right.remaining();
        left.close();
        right.close();
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : lrows) {
            boolean matched = false;
            for (Object[] r : rrows) {
                boolean ok = true;
                for (String[] k : keys) {
                    Object a = l[lm.getFieldIndex(k[0])];
                    Object b = r[rm.getFieldIndex(k[1])];
                    if (a == null || b == null || !QFilter.same(a, b)) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    matched = true;
                    out.add(row(l, r, li, ri, exprs, lm, rm));
                }
            }
            if (!matched && leftOuter) {
                out.add(row(l, null, li, ri, exprs, lm, rm));
            }
        }
        return new DataSet(new RowMeta(names), out);
    }

    /**
     * The column of each field selected of one side ("a", "a as b"; -1 for an expression, put in exprs from offset on);
     * their names are added to names.
     */
    private static int[] columns(String[] fields, RowMeta meta, String[] exprs, int offset, List<String> names) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] w = fields[i].trim().split("\\s+");
            String[] ex = kd.bos.host.Expr.item(fields[i]);
            exprs[offset + i] = ex == null ? null : ex[0];
            idx[i] = ex == null ? meta.getFieldIndex(w[0]) : -1;
            names.add(w[w.length - 1]);
        }
        return idx;
    }

    private static Object[] row(Object[] l, Object[] r, int[] li, int[] ri, String[] exprs, RowMeta lm, RowMeta rm) {
        Object[] v = new Object[li.length + ri.length];
        for (int i = 0; i < li.length; i++) {
            v[i] = li[i] < 0 ? null : l[li[i]];
        }
        for (int i = 0; i < ri.length; i++) {
            v[li.length + i] = r == null || ri[i] < 0 ? null : r[ri[i]];
        }
        for (int i = 0; i < exprs.length; i++) {
            if (exprs[i] != null) {
                v[i] = kd.bos.host.Expr.eval(exprs[i], f -> {
                    int at = lm.getFieldIndex(f, false);
                    if (at >= 0) {
                        return l[at];
                    }
                    return r == null ? null : r[rm.getFieldIndex(f)];
                });
            }
        }
        return v;
    }
}
