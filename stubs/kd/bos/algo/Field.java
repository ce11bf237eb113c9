// Stand-in for the host platform: a named, typed field of a DataSet.
package kd.bos.algo;

public class Field {
    private final String name;

    /**
     * The data type argument is dropped here, so a field in this stub has no type, unlike the
     * platform's Field, which keeps it.
     */
    public Field(String name, DataType dataType) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }
}
