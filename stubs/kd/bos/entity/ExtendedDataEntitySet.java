// Stand-in for the host platform: the target bills of a conversion and their entry rows, found by entity or entry key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ExtendedDataEntitySet {
    private final String mainKey;
    private final List<ExtendedDataEntity> bills = new ArrayList<>();
    private final Map<DynamicObject, List<DynamicObject>> sources = new IdentityHashMap<>();

    public ExtendedDataEntitySet(String mainKey) {
        this.mainKey = mainKey;
    }

    /** Adds a bill (or records an entry row) and the source rows it was made from. */
    public void add(DynamicObject dataEntity, List<DynamicObject> sourceRows, boolean bill) {
        sources.put(dataEntity, sourceRows);
        if (bill) {
            ExtendedDataEntity e = new ExtendedDataEntity(dataEntity, bills.size(), 0);
            e.setExtValue("ConvertSource", sourceRows);
            bills.add(e);
        }
    }

    /** The bills (key = the entity) or the rows of entry {@code key} of every bill, each with its "ConvertSource". */
    public ExtendedDataEntity[] FindByEntityKey(String key) {
        if (key.equals(mainKey)) {
            return bills.toArray(new ExtendedDataEntity[0]);
        }
        List<ExtendedDataEntity> rows = new ArrayList<>();
        for (ExtendedDataEntity bill : bills) {
            collect(bill.getDataEntity(), key, bill.getDataEntityIndex(), rows);
        }
        return rows.toArray(new ExtendedDataEntity[0]);
    }

    private void collect(DynamicObject obj, String key, int billIndex, List<ExtendedDataEntity> rows) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                continue;
            }
            int i = 0;
            for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                if (row.getParent() != obj) {
                    continue;
                }
                if (e.getKey().equals(key)) {
                    ExtendedDataEntity x = new ExtendedDataEntity(row, billIndex, i++);
                    List<DynamicObject> src = sources.get(row);
                    x.setExtValue("ConvertSource", src != null ? src : new ArrayList<>());
                    rows.add(x);
                } else {
                    collect(row, key, billIndex, rows);
                }
            }
        }
    }

    /** The bills as they stand now (a plug-in may have replaced them). */
    public List<DynamicObject> getBills() {
        List<DynamicObject> l = new ArrayList<>();
        bills.forEach(b -> l.add(b.getDataEntity()));
        return l;
    }
}
