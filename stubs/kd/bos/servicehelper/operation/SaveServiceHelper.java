// Stand-in for the host platform: stores bills (rows without an id get a new one).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] bills) {
        Object[] ids = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            ids[i] = Store.save(bills[i]);
        }
        return bills;
    }

    public static Object[] save(DynamicObject[] bills, OperateOption option) {
        return save(bills);
    }

    public static void update(DynamicObject[] bills) {
        save(bills);
    }

    public static void update(DynamicObject bill) {
        save(new DynamicObject[]{bill});
    }

    public static void update(DynamicObject[] bills, OperateOption option) {
        save(bills);
    }
}
