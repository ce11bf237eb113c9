/*
 * Writes link records between bill entries directly, without going through a conversion rule.
 * Every BotpLink group is turned into one new link record per row, and when asked, older links for
 * the same target entries are deleted first. All the new records are saved together in one call at
 * the end.
 */
package kd.bd.mpdm.common.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 补写单据分录之间的关联关系（不经过转换规则）
 */
public class SimpleBotpLinkFixUtils {

    private SimpleBotpLinkFixUtils() {
    }

    /**
     * 按关联行写入关联记录：目标单据分录来自源单分录
     * @param botpLinks 关联关系
     * @param replaceExist 为 true 时先删掉这些目标分录已有的、来自同一源单实体的关联，避免重复
     */
    public static void fixBotpLink(List<BotpLink> botpLinks, boolean replaceExist) {
        // The new records from all groups are collected here so that they can be saved in a single
        // call.
        List<DynamicObject> links = new ArrayList<>(16);
        for (BotpLink botpLink : botpLinks) {
            List<BotpLinkRow> rows = botpLink.getEntryLinkRows();
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            if (replaceExist) {
                // The target entry ids say which existing links may be removed.
                Set<Long> tids = new HashSet<>(rows.size());
                for (BotpLinkRow row : rows) {
                    tids.add(row.getTid());
                }
                // The delete is limited to this target entity, target entry key, these entry ids
                // and this source entity, so links from other source entities stay.
                QFilter filter = new QFilter("tbillentity", QCP.equals, botpLink.getTargetEntity());
                filter.and(new QFilter("tentrykey", QCP.equals, botpLink.getTargetEntry()));
                filter.and(new QFilter("tentryid", QCP.in, tids));
                filter.and(new QFilter("sbillentity", QCP.equals, botpLink.getSourceEntity()));
                // The deletion happens right away for each group, before any new record is saved.
                DeleteServiceHelper.delete(BFTrackerServiceHelper.LINK_ENTITY, filter.toArray());
            }
            for (BotpLinkRow row : rows) {
                DynamicObject link = BusinessDataServiceHelper.newDynamicObject(BFTrackerServiceHelper.LINK_ENTITY);
                link.set("sbillentity", botpLink.getSourceEntity());
                link.set("sentrykey", botpLink.getSourceEntry());
                link.set("sbillid", row.getSbillId());
                link.set("sentryid", row.getSid());
                link.set("tbillentity", botpLink.getTargetEntity());
                link.set("tentrykey", botpLink.getTargetEntry());
                link.set("tbillid", row.getTbillId());
                link.set("tentryid", row.getTid());
                // The row's sequence number is written to the link record as is, without being
                // renumbered.
                link.set("seq", row.getSeq());
                links.add(link);
            }
        }
        // Nothing is saved when every group was empty.
        if (!links.isEmpty()) {
            SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
        }
    }
}
