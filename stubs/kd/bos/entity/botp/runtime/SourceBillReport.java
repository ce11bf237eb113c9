// Stand-in for the host platform: how the conversion of one source bill went.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public class SourceBillReport {
    private final Object billId;
    private final String billNo;
    private final List<String> failMessages = new ArrayList<>();

    public SourceBillReport(Object billId, String billNo) {
        this.billId = billId;
        this.billNo = billNo;
    }

    public Object getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public List<String> getFailMessages() {
        return failMessages;
    }

    @Override
    public String toString() {
        String state = failMessages.isEmpty() ? ResManager.loadKDString("无异常", "SourceBillReport_0", "bos-botp")
                : String.join("; ", failMessages);
        return (billNo != null ? billNo : String.valueOf(billId)) + ": " + state;
    }
}
