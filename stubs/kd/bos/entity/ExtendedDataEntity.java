// Stand-in for the host platform: a bill as a validator sees it (bill no, index, pk).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final java.util.Map<String, Object> extValues = new java.util.HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        Object no = dataEntity.get("billno");
        if (no == null) {
            no = dataEntity.get("number");
        }
        return no == null ? null : no.toString();
    }

    public Object getValue(String name) {
        if (extValues.containsKey(name)) {
            return extValues.get(name);
        }
        return dataEntity.get(name);
    }

    /** A value the host hands along with the bill, not held on it (e.g. a conversion's "ConvertSource"). */
    public void setExtValue(String name, Object value) {
        extValues.put(name, value);
    }
}
