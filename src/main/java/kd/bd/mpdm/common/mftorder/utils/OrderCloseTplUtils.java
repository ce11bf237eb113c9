/*
 * Finds the order entries that cannot be closed because a process plan made for them still has
 * work in progress. The modetype chooses the order entity, and OrderManuftechTypeInfo maps that
 * entity to the process plan entity. Plans pointing at the given entries are loaded. Every valid
 * operation in status E adds one localized message under its order entry id.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.entity.OrderManuftechTypeInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工单关闭检查
 * <p>
 * An order entry cannot close while a process plan made for it (mftentryseq) has a valid operation
 * row that is started and not finished (oprstatus "E"). The modetype names the order type as the
 * cost application does: 1 pom_mftorder, 7 pom_mroorder, 9 prop_mftorder, 2 om_mftorder.
 */
public class OrderCloseTplUtils {

    private static final Log logger = LogFactory.getLog(OrderCloseTplUtils.class);

    private OrderCloseTplUtils() {
    }

    /**
     * 检查下游工序计划并关闭：entry id -> the reasons it cannot close (entries that can close are
     * absent). Closing itself (isClose) is left to the caller's own save.
     */
    public static Map<Long, List<String>> checkPushInfoAndClose(Set<Long> orderEntryIds, String modetype,
            boolean isClose, String closeSource) {
        Map<Long, List<String>> infoMap = new HashMap<>(16);
        // Null or empty input returns an empty, mutable map without querying anything.
        if (orderEntryIds == null || orderEntryIds.isEmpty()) {
            return infoMap;
        }
        logger.info("check order close, modetype " + modetype + ", source " + closeSource + ", entries " + orderEntryIds);
        // An unrecognized modetype maps to pom_mftorder through orderEntityOf.
        String techEntity = new OrderManuftechTypeInfo(orderEntityOf(modetype)).getTarname();
        DynamicObject[] plans = BusinessDataServiceHelper.load(techEntity,
                "id,billno,mftentryseq,oprentryentity.id,oprentryentity.seq,oprentryentity.oprstatus,oprentryentity.oprinvalid",
                new QFilter[]{new QFilter("mftentryseq", "in", orderEntryIds)});
        for (DynamicObject plan : plans) {
            Long orderEntryId = (Long) plan.getDynamicObject("mftentryseq").getPkValue();
            for (DynamicObject opr : plan.getDynamicObjectCollection("oprentryentity")) {
                // Invalid rows are ignored even when started, and each blocking operation adds its
                // own message, so one entry can collect several.
                if (!opr.getBoolean("oprinvalid") && "E".equals(opr.getString("oprstatus"))) {
                    // The message names the plan's bill number and the operation's row seq;
                    // entries without a blocking row never get a key.
                    infoMap.computeIfAbsent(orderEntryId, k -> new ArrayList<>()).add(String.format(
                            ResManager.loadKDString("工序计划%1$s第%2$s道工序已开工未完工，不允许关闭。", "OrderCloseTplUtils_0",
                                    "bd-mpdm-common", new Object[0]), plan.getString("billno"), opr.getInt("seq")));
                }
            }
        }
        return infoMap;
    }

    private static String orderEntityOf(String modetype) {
        // String.valueOf turns a null modetype into "null", so the switch never receives null and
        // falls to the default.
        switch (String.valueOf(modetype)) {
            case "7":
                return "pom_mroorder";
            case "9":
                return "prop_mftorder";
            case "2":
                return "om_mftorder";
            default:
                return "pom_mftorder";
        }
    }
}
