// Stand-in for the host platform: the base of a validator run on an operation's bills.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    protected String operateKey;
    private String operationName;
    private OperateOption option = OperateOption.create();
    private final List<IOperateInfo> messages = new ArrayList<>();
    private ValidateContext validateContext;

    public abstract void validate();

    /** The fields the validator needs loaded on the bills. */
    public java.util.Set<String> preparePropertys() {
        return new java.util.HashSet<>();
    }

    /** Called by the host before validate(). */
    public void prepare(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
        this.messages.clear();
    }

    public List<IOperateInfo> getMessages() {
        return messages;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperationName() {
        return operationName == null ? operateKey : operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ValidateContext getValidateContext() {
        if (validateContext == null && entityKey != null) {
            validateContext = new ValidateContext(kd.bos.entity.EntityMetadataCache.getDataEntityType(entityKey));
        }
        return validateContext;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        ValidationErrorInfo info = new ValidationErrorInfo("", dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(),
                dataEntity.getRowIndex(), getClass().getSimpleName(), message, level);
        info.setBillNo(dataEntity.getBillNo());
        messages.add(info);
    }
}
