/*
 * Wraps OrderFillDataDealer for production orders: the instance method runs its auto-fill on the
 * given orders with a fresh empty map, and the static setInv forwards to its inventory info
 * setter.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.HashMap;

import kd.bd.mpdm.business.mftorder.OrderFillDataDealer;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * description: 生产订单新增时自动补全数据
 *
 */
public class OrderAutoFillData {
    /**
     * 获取子件物料基本数据中物料主文档id 字段名
     */
    private static final String MASTERID = "masterid";

    public void AutoFillData(DynamicObject[] dataEntities) {
        OrderFillDataDealer orderFillDataDealer = new OrderFillDataDealer();
        // A new dealer and a new map are made on each call, so this class carries no state between
        // calls.
        orderFillDataDealer.autoFillData(dataEntities, new HashMap<>(16));
    }

    /**
     * 提供外部调用，设置库存管理信息
     * @param dataEntities 订单实体数据
     */
    public static void setInv(DynamicObject[] dataEntities) {
        OrderFillDataDealer.setInv(dataEntities);
    }
}
