// Stand-in for the host platform: the event before an operation's transaction; plug-ins may drop bills.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs extends OperationArgs {
    private final List<ExtendedDataEntity> validExtDataEntities;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities, ExtendedDataEntity[] valid) {
        super(operationKey, dataEntities);
        this.validExtDataEntities = new ArrayList<>(Arrays.asList(valid));
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return validExtDataEntities;
    }

    /** The bills still valid: a bill a plug-in removes from the valid list leaves the operation. */
    @Override
    public DynamicObject[] getDataEntities() {
        DynamicObject[] bills = new DynamicObject[validExtDataEntities.size()];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = validExtDataEntities.get(i).getDataEntity();
        }
        return bills;
    }

    @Override
    public void setDataEntities(DynamicObject[] dataEntities) {
        super.setDataEntities(dataEntities);
        validExtDataEntities.clear();
        for (int i = 0; i < dataEntities.length; i++) {
            validExtDataEntities.add(new ExtendedDataEntity(dataEntities[i], i, 0));
        }
    }
}
