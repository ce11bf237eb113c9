/*
 * Repairs the links between requisition bills and the production order entries they were pushed
 * from. Preparing properties loads the header and stockentry link fields, and before the
 * transaction the whole batch goes to OrderOpUtils.fixOrderStockBotpLink, keyed by the bill type
 * name.
 */
package kd.bd.mpdm.opplugin.fixdata;

import java.util.Arrays;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * description:修复领料单开立和生产订单下推表体关联关系
 *
 */
public class FixOrderStockLink extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billhead_lk");
        e.getFieldKeys().add("billhead_lk_stableid");
        e.getFieldKeys().add("billhead_lk_sbillid");
        e.getFieldKeys().add("billhead_lk_sid");
        e.getFieldKeys().add("orderid");
        e.getFieldKeys().add("orderentryid");
        e.getFieldKeys().add("billhead_lk.seq");
        e.getFieldKeys().add("stockentry");
        // String.format yields stockentry_lk, the link field of the stockentry rows.
        e.getFieldKeys().add(String.format("%s_lk", "stockentry"));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        if (ArrayUtils.isNotEmpty(entities)) {
            // The type name is read from the first entity only, so every entity in one call is
            // treated as that bill type; an empty or null array skips the repair.
            String stockName = entities[0].getDynamicObjectType().getName();
            OrderOpUtils.fixOrderStockBotpLink(stockName, Arrays.asList(entities), true);
        }
    }
}
