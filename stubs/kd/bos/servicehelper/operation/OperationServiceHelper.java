// Stand-in for the host platform: runs an operation on bills or on stored bills' ids.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Pipeline;
import kd.bos.host.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] bills, OperateOption option) {
        return Pipeline.run(opKey, entity, bills, option);
    }

    public static OperationResult executeOperate(String opKey, String entity, Object[] ids, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = Store.load(entity, id);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return Pipeline.run(opKey, entity, bills.toArray(new DynamicObject[0]), option);
    }
}
