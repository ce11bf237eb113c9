/*
 * Maps operation keys to localized display names, falling back to the key itself for operations
 * that are not listed.
 */
package kd.bd.mpdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 操作标识与操作名称
 */
public enum OperateEnum {
    SAVE("save", "保存"),
    SUBMIT("submit", "提交"),
    UNSUBMIT("unsubmit", "撤销"),
    AUDIT("audit", "审核"),
    UNAUDIT("unaudit", "反审核"),
    DELETE("delete", "删除");

    private final String key;
    private final String name;

    OperateEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    /**
     * 操作标识对应的操作名称；未登记的操作返回操作标识本身
     */
    public static String getValue(String key) {
        for (OperateEnum op : values()) {
            if (op.key.equals(key)) {
                // The resource id is built from the ordinal, so inserting or reordering constants
                // changes which resource each name is loaded from. A null key matches nothing and
                // returns null.
                return ResManager.loadKDString(op.name, "OperateEnum_" + op.ordinal(), "bd-mpdm-common", new Object[0]);
            }
        }
        return key;
    }
}
