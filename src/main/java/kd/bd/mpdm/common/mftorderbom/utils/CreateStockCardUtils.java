/*
 * Builds the component list of a maintenance work card by reusing the production component BOM
 * expansion, after recording which component entity is being produced.
 */
package kd.bd.mpdm.common.mftorderbom.utils;

import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维修工单（工卡）组件清单的生成
 */
public class CreateStockCardUtils {

    private CreateStockCardUtils() {
    }

    /**
     * 维修组件清单按维修工单分录的BOM展开，规则与生产组件清单相同
     */
    public static void expandGKStocks(List<DynamicObject> stocks, OrderBaseData baseData, String stockName) {
        // The stock name is written on the shared baseData and stays there after this call
        // returns.
        baseData.setStockName(stockName);
        CreateStockByBomUtils.expandBomStocks(stocks, baseData);
    }
}
