// Stand-in for the host platform: the outcome of a push: the target bills and a report per source bill.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ConvertOperationResult {
    private boolean success = true;
    private String message;
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targetDataEntities = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The target bills made by the push (not saved). */
    public List<DynamicObject> getTargetDataEntities() {
        return targetDataEntities;
    }

    /** The target bills, after the given reader has filled their references. */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> refLoader, DynamicObjectType type) {
        refLoader.accept(targetDataEntities.toArray(), type);
        return new ArrayList<>(targetDataEntities);
    }
}
