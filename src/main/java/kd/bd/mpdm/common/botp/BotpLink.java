/*
 * Describes one group of link records to write: a fixed pair of target and source entity and entry
 * keys, plus the rows linking individual entries. SimpleBotpLinkFixUtils reads these to build the
 * link records.
 */
package kd.bd.mpdm.common.botp;

import java.util.ArrayList;
import java.util.List;

/**
 * 一组要补写的关联关系：目标单据的某个分录关联到源单的某个分录
 */
public class BotpLink {

    /**
     * The four keys are fixed at construction and are copied into every link record built from
     * this group.
     */
    private final String targetEntity;
    private final String targetEntry;
    private final String sourceEntity;
    private final String sourceEntry;
    /**
     * The list starts empty and can be replaced through the setter. A null or empty list makes
     * fixBotpLink skip the group.
     */
    private List<BotpLinkRow> entryLinkRows = new ArrayList<>();

    public BotpLink(String targetEntity, String targetEntry, String sourceEntity, String sourceEntry) {
        this.targetEntity = targetEntity;
        this.targetEntry = targetEntry;
        this.sourceEntity = sourceEntity;
        this.sourceEntry = sourceEntry;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public String getTargetEntry() {
        return targetEntry;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public String getSourceEntry() {
        return sourceEntry;
    }

    public List<BotpLinkRow> getEntryLinkRows() {
        return entryLinkRows;
    }

    public void setEntryLinkRows(List<BotpLinkRow> entryLinkRows) {
        this.entryLinkRows = entryLinkRows;
    }
}
