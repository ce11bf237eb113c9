/*
 * Works out canmoveqty for every entry of a batch of move-material bills. It first adds up the
 * current batch's own quantities by direction and component list entry. It then reads picked and
 * demand quantities from the component lists and adds what other submitted or audited bills not
 * yet moved still hold. Last, each row gets its base quantity minus what others hold, floored at
 * zero. The rows are changed in place and nothing is saved.
 */
package kd.bd.mpdm.business.movematerials;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 挪料单可挪料数量
 */
public class MoveMaterialsNumHelper {

    // 行类型：转出（退料）
    public static final String LINETYPE_OUT = "A";

    private MoveMaterialsNumHelper() {
    }

    /**
     * 按组件清单分录重算每行的可挪料数量（canmoveqty）：
     * 转出行为工单已领数量（实发 + 投料 - 退料），转入行为工单未领数量（需求 - 已领）；
     * 再扣除本批其他挪料单、本单其他行及其他已提交或已审核、尚未挪料的挪料单同一分录同一方向占用的数量，不小于0。
     */
    public static void updateCanMoveQty(List<DynamicObject> moveMaterials) {
        if (moveMaterials == null || moveMaterials.isEmpty()) {
            return;
        }
        DynamicObject first = moveMaterials.get(0);
        // The first bill decides the move and stock entities for the whole batch.
        String moveEntityName = first.getDataEntityType().getName();
        String stockEntityName = GetEntityNameHelper.getStockEntityNameByDomain(first.getString("productiondomain"));
        Set<Long> stockEntryIds = new HashSet<>(16);
        Set<Object> billIds = new HashSet<>(moveMaterials.size());
        // 本批挪料单按当前数据占用，其他在途挪料单按已保存的数据占用
        Map<String, BigDecimal> occupiedQtys = new HashMap<>(16);
        for (DynamicObject moveMaterial : moveMaterials) {
            // A bill without a pk value has not been saved, so no query row can belong to it; only
            // saved bills need to be excluded later.
            if (moveMaterial.getPkValue() != null) {
                billIds.add(moveMaterial.getPkValue());
            }
            for (DynamicObject moveentryentity : moveMaterial.getDynamicObjectCollection("moveentryentity")) {
                stockEntryIds.add(moveentryentity.getLong("stockentryid"));
                // For example, two outgoing rows of one stock entry with quantities 3 and 2 hold 5
                // under that entry's "A" key.
                occupiedQtys.merge(key(moveentryentity.getString("linetype"), moveentryentity.getLong("stockentryid")), moveentryentity.getBigDecimal("moveqty"), BigDecimal::add);
            }
        }
        if (stockEntryIds.isEmpty()) {
            return;
        }
        // 组件清单分录的已领数量、需求数量
        Map<Long, BigDecimal> pickedQtys = new HashMap<>(stockEntryIds.size());
        Map<Long, BigDecimal> demandQtys = new HashMap<>(stockEntryIds.size());
        DynamicObjectCollection stockRows = QueryServiceHelper.query(stockEntityName,
                "stockentry.id entryid,stockentry.demandqty demandqty,stockentry.actissueqty actissueqty,stockentry.feedingqty feedingqty,stockentry.rejectedqty rejectedqty",
                new QFilter("stockentry.id", QCP.in, stockEntryIds).toArray());
        for (DynamicObject row : stockRows) {
            // For example, 10 issued, 2 fed and 1 rejected give 11 picked.
            BigDecimal picked = row.getBigDecimal("actissueqty").add(row.getBigDecimal("feedingqty")).subtract(row.getBigDecimal("rejectedqty"));
            pickedQtys.put(row.getLong("entryid"), picked);
            demandQtys.put(row.getLong("entryid"), row.getBigDecimal("demandqty"));
        }
        // 其他在途挪料单的占用数量
        QFilter filter = new QFilter("moveentryentity.stockentryid", QCP.in, stockEntryIds);
        filter.and(new QFilter("billstatus", QCP.in, Arrays.asList("B", "C")));
        DynamicObjectCollection moveRows = QueryServiceHelper.query(moveEntityName,
                "id,hasmovematerials,moveentryentity.stockentryid stockentryid,moveentryentity.linetype linetype,moveentryentity.moveqty moveqty",
                filter.toArray());
        for (DynamicObject row : moveRows) {
            // Rows of bills in this batch are skipped because their current values were counted
            // above, and bills already moved no longer hold any quantity.
            if (billIds.contains(row.get("id")) || row.getBoolean("hasmovematerials")) {
                continue;
            }
            occupiedQtys.merge(key(row.getString("linetype"), row.getLong("stockentryid")), row.getBigDecimal("moveqty"), BigDecimal::add);
        }
        for (DynamicObject moveMaterial : moveMaterials) {
            for (DynamicObject moveentryentity : moveMaterial.getDynamicObjectCollection("moveentryentity")) {
                Long stockentryid = moveentryentity.getLong("stockentryid");
                String linetype = moveentryentity.getString("linetype");
                BigDecimal picked = pickedQtys.getOrDefault(stockentryid, BigDecimal.ZERO);
                BigDecimal canmoveqty = LINETYPE_OUT.equalsIgnoreCase(linetype) ? picked
                        : demandQtys.getOrDefault(stockentryid, BigDecimal.ZERO).subtract(picked);
                // The row's own moveqty is added back because occupiedQtys includes it. For
                // example, an outgoing row with 11 picked and 5 held, of which 3 are its own, gets
                // 11 - 5 + 3 = 9.
                canmoveqty = canmoveqty.subtract(occupiedQtys.getOrDefault(key(linetype, stockentryid), BigDecimal.ZERO)).add(moveentryentity.getBigDecimal("moveqty"));
                moveentryentity.set("canmoveqty", canmoveqty.max(BigDecimal.ZERO));
            }
        }
    }

    private static String key(String linetype, Long stockentryid) {
        // Any line type other than "A" is keyed as "B", so for entry 123 all rows group under
        // either "A123" or "B123".
        return (LINETYPE_OUT.equalsIgnoreCase(linetype) ? LINETYPE_OUT : "B") + stockentryid;
    }
}
