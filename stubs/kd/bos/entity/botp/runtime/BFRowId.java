// Stand-in for the host platform: identifies one row of a bill in the links conversions record.
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRowId {
    private final String entityNumber;
    private final Long billId;
    private final Long entryId;

    public BFRowId(String entityNumber, Long billId, Long entryId) {
        this.entityNumber = entityNumber;
        this.billId = billId;
        this.entryId = entryId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BFRowId)) {
            return false;
        }
        BFRowId other = (BFRowId) o;
        return Objects.equals(entityNumber, other.entityNumber) && Objects.equals(billId, other.billId)
                && Objects.equals(entryId, other.entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityNumber, billId, entryId);
    }

    @Override
    public String toString() {
        return entityNumber + "#" + billId + "/" + entryId;
    }
}
