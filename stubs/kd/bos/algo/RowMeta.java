// Stand-in for the host platform: the fields of a DataSet.
package kd.bos.algo;

import java.util.List;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public RowMeta(List<String> names) {
        this.fields = names.stream().map(n -> new Field(n, DataType.AnyType)).toArray(Field[]::new);
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean failIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failIfMissing) {
            throw new IllegalArgumentException("no field " + name + " in the DataSet");
        }
        return -1;
    }
}
