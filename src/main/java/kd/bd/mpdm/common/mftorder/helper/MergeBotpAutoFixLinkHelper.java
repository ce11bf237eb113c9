/*
 * After a merged order is pushed down, points the target bill at one order entry and rewrites its
 * BOTP links. fixRowLink resolves the order and copies its order and entry data onto the target
 * bill. It then builds one link row per target entry, all pointing to that single order entry, and
 * passes the one BotpLink to SimpleBotpLinkFixUtils.fixBotpLink.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.botp.BotpLink;
import kd.bd.mpdm.common.botp.BotpLinkRow;
import kd.bd.mpdm.common.botp.SimpleBotpLinkFixUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合并工单下推后补全关联：合并生成的单据改挂到合并后的工单分录，并把每行分录关联到该工单分录
 */
public class MergeBotpAutoFixLinkHelper {

    /** 自定义参数：合并后的工单id、工单分录id */
    public static final String MERGE_ORDER_ID = "mergeorderid";
    public static final String MERGE_ORDER_ENTRY_ID = "mergeorderentryid";

    /**
     * Target entity name used for every link this helper builds.
     */
    private final String targetEntity;

    public MergeBotpAutoFixLinkHelper(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    /**
     * 目标单据的工单取自定义参数中的合并工单（没有时为目标单据已有的工单），工单分录取参数指定的分录，没有时取第一行；
     * 目标单据的工单、工单分录、数量改为该分录的，各分录关联到该分录。取不到工单时不处理
     */
    public void fixRowLink(DynamicObject targetBill, String entryKey, String srcEntity, Map<String, String> customParams,
                           String srcEntryKey) {
        String orderId = customParams == null ? null : customParams.get(MERGE_ORDER_ID);
        if (orderId == null) {
            orderId = targetBill.getString("orderid");
        }
        // The id text is parsed with Long.valueOf, so a non-numeric id throws
        // NumberFormatException. An order that loads as null or has no entries leaves the bill
        // unchanged.
        DynamicObject order = orderId == null ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(orderId), srcEntity);
        if (order == null || order.getDynamicObjectCollection(srcEntryKey).isEmpty()) {
            return;
        }
        String orderEntryId = customParams == null ? null : customParams.get(MERGE_ORDER_ENTRY_ID);
        // Starts from the first entry, so a missing or unmatched entry id falls back to it. Ids
        // are compared as text.
        DynamicObject orderEntry = order.getDynamicObjectCollection(srcEntryKey).get(0);
        for (DynamicObject entry : order.getDynamicObjectCollection(srcEntryKey)) {
            if (String.valueOf(entry.getPkValue()).equals(orderEntryId)) {
                orderEntry = entry;
            }
        }
        targetBill.set("orderid", String.valueOf(order.getPkValue()));
        targetBill.set("orderno", order.get("billno"));
        targetBill.set("orderentryid", orderEntry);
        targetBill.set("qty", orderEntry.get("qty"));
        targetBill.set("baseqty", orderEntry.get("baseqty"));

        BotpLink botpLink = new BotpLink(targetEntity, entryKey, srcEntity, srcEntryKey);
        List<BotpLinkRow> rows = new ArrayList<>(16);
        // Link rows are numbered from 1 in target entry order. A target bill with no entries still
        // sends a link with no rows.
        int seq = 1;
        for (DynamicObject entry : targetBill.getDynamicObjectCollection(entryKey)) {
            BotpLinkRow row = new BotpLinkRow();
            row.setTid(entry.getLong("id"));
            row.setTbillId(targetBill.getLong("id"));
            row.setSid(orderEntry.getLong("id"));
            row.setSbillId(order.getLong("id"));
            row.setSeq(seq++);
            rows.add(row);
        }
        botpLink.setEntryLinkRows(rows);
        SimpleBotpLinkFixUtils.fixBotpLink(Collections.singletonList(botpLink), true);
    }
}
