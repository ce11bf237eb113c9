/*
 * Plain holder for one entry-to-entry link, meaning a target entry and bill tied to a source entry
 * and bill, with a sequence number. The entity and entry keys come from the owning BotpLink, and
 * fixBotpLink copies each field into one link record.
 */
package kd.bd.mpdm.common.botp;

/**
 * 一行关联关系：目标单据分录（tid, tbillId）来自源单分录（sid, sbillId）
 */
public class BotpLinkRow {

    // 目标单据分录id、单据id
    private Long tid;
    private Long tbillId;
    // 源单分录id、单据id
    private Long sid;
    private Long sbillId;
    // 关联行号
    private int seq;

    public Long getTid() {
        return tid;
    }

    public void setTid(Long tid) {
        this.tid = tid;
    }

    public Long getTbillId() {
        return tbillId;
    }

    public void setTbillId(Long tbillId) {
        this.tbillId = tbillId;
    }

    public Long getSid() {
        return sid;
    }

    public void setSid(Long sid) {
        this.sid = sid;
    }

    public Long getSbillId() {
        return sbillId;
    }

    public void setSbillId(Long sbillId) {
        this.sbillId = sbillId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
