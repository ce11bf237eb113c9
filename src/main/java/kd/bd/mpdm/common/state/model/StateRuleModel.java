/*
 * Immutable value holder for one state rule: the operation key, the bill field it changes and the
 * target state id, all set only through the constructor.
 */
package kd.bd.mpdm.common.state.model;

/**
 * 状态规则：执行操作 billstate 时，把单据字段 billfield 改为状态 billstateid。
 */
public class StateRuleModel {

    private String billstate;
    private String billfield;
    private Long billstateid;

    public StateRuleModel(String billstate, String billfield, Long billstateid) {
        this.billstate = billstate;
        this.billfield = billfield;
        this.billstateid = billstateid;
    }

    public String getBillstate() {
        return billstate;
    }

    public String getBillfield() {
        return billfield;
    }

    public Long getBillstateid() {
        return billstateid;
    }
}
