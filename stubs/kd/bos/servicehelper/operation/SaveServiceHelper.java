// Stand-in for the host platform: stores bills (rows without an id get a new one).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            Store.save(bill);
        }
        return bills;
    }

    public static Object[] save(DynamicObject[] bills, OperateOption option) {
        // The option is ignored here; the platform applies it to the save.
        return save(bills);
    }

    public static void update(DynamicObject[] bills) {
        save(bills);
    }

    public static void update(DynamicObject bill) {
        save(new DynamicObject[]{bill});
    }
}
