/*
 * Recalculates quantities on stock bills during an operation. onPreparePropertys adds the header
 * flags, the order references and the stockentry quantity fields to the field keys.
 * beginOperationTransaction then passes the non-initial bills to
 * StockUpdateQtyUtils.calStockUseQty, saves the bills and finally calls calUseQtyByOrderEntryId.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.StockUpdateQtyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class StockUpdateQtyOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(StockUpdateQtyOp.class);
    private static final String KEY_BILLENTRY = "stockentry";
    private static final String KEY_ORDERID = "orderid";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The keys added here decide which properties are loaded onto the entities that
        // beginOperationTransaction receives.
        List<String> filds = e.getFieldKeys();
        filds.add(KEY_BILLENTRY);
        filds.add("billstatus");
        filds.add(KEY_ORDERID);
        filds.add("orderentryid");
        filds.add("transactiontypeid");
        // 是否初始化单据
        filds.add("isinitbill");
        filds.add(KEY_BILLENTRY + ".rejectedqty");

        //同步订单更新用量字段
        filds.add(KEY_BILLENTRY + ".actissueqty");
        filds.add(KEY_BILLENTRY + ".cansendqty");
        filds.add(KEY_BILLENTRY + ".unissueqty");
        filds.add(KEY_BILLENTRY + ".outqty");
        filds.add(KEY_BILLENTRY + ".extraratioqty");
        filds.add(KEY_BILLENTRY + ".demandqty");

        filds.add(KEY_BILLENTRY + ".feedingqty");
        filds.add(KEY_BILLENTRY + ".scrapqty");
        filds.add("iscannegative");

    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        DynamicObject[] stocks = e.getDataEntities();
        //只有非初始化单据需要计算用量
        List<DynamicObject> notInitStocks = Arrays.stream(stocks).filter(k -> !k.getBoolean("isinitbill")).collect(Collectors.toList());
        // If every bill is an initial bill, nothing is calculated or saved. Otherwise only the
        // non-initial bills are recalculated, but the full original array, initial bills included,
        // is saved and passed to the order-entry update.
        if(!notInitStocks.isEmpty()) {
            DynamicObject[] notInitBIllsArray = notInitStocks.toArray(new DynamicObject[0]);
            StockUpdateQtyUtils.calStockUseQty(notInitBIllsArray);
            SaveServiceHelper.save(stocks);
            // 按订单分录更新用量
            StockUpdateQtyUtils.calUseQtyByOrderEntryId(stocks);
        }
    }
}
