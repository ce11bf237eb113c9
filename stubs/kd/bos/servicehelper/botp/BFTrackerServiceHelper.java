// Stand-in for the host platform: reads back the row links that conversions record (stored as botp_bfrowlink rows).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {
    /** The store entity of the links: sbillentity, sentrykey, sbillid, sentryid to tbillentity, tentrykey, tbillid, tentryid. */
    public static final String LINK_ENTITY = "botp_bfrowlink";

    /** For each given row of a bill (billIds[i], entryIds[i]), the tree of rows it comes from. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] billIds, Long[] entryIds,
            Object option) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        for (int i = 0; i < billIds.length; i++) {
            Long entryId = entryIds == null || entryIds.length <= i ? null : entryIds[i];
            BFRowLinkUpNode node = new BFRowLinkUpNode(new BFRowId(entity, billIds[i], entryId));
            addSources(node, entryKey, new HashSet<>());
            if (!node.getSNodes().isEmpty()) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    private static void addSources(BFRowLinkUpNode node, String entryKey, Set<BFRowId> seen) {
        BFRowId row = node.getRowId();
        if (!seen.add(row)) {
            return;
        }
        QFilter f = new QFilter("tbillentity", "=", row.getEntityNumber()).and("tbillid", "=", row.getBillId());
        if (row.getEntryId() != null) {
            f.and("tentryid", "=", row.getEntryId());
        }
        if (entryKey != null) {
            f.and("tentrykey", "=", entryKey);
        }
        for (DynamicObject link : Query.find(LINK_ENTITY, f.toArray())) {
            BFRowId src = new BFRowId(link.getString("sbillentity"), link.getLong("sbillid"), link.getLong("sentryid"));
            BFRowLinkUpNode up = new BFRowLinkUpNode(src);
            addSources(up, link.getString("sentrykey"), seen);
            node.getSNodes().put(src, up);
        }
    }
}
