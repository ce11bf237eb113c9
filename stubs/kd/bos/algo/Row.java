// Stand-in for the host platform: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/** Typed getters read a value never set as the neutral value of the type (0, false), as a column's default would. */
public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public Object[] values() {
        return values;
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(String field) {
        Object v = get(field);
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        return DynamicObject.toLong(get(field));
    }

    public Long getLong(int index) {
        return DynamicObject.toLong(get(index));
    }

    public Integer getInteger(String field) {
        return (int) DynamicObject.toLong(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return DynamicObject.toBigDecimal(get(field));
    }

    public Boolean getBoolean(String field) {
        return DynamicObject.toBoolean(get(field));
    }

    public Date getDate(String field) {
        return DynamicObject.toDate(get(field));
    }
}
