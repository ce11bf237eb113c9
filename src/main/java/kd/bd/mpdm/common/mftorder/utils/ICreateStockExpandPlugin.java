package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组件清单生成扩展插件：实现类由扩展配置（classpath）指定
 */
public interface ICreateStockExpandPlugin {

    /**
     * 按BOM子项生成组件清单分录后，补充设置分录字段
     */
    void setStockEntryByChild(DynamicObject stockEntry, DynamicObject stock);
}
