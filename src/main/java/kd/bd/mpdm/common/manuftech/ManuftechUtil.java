/*
 * Adds to an operation's preload field list the header, order-entry and operation-row fields that
 * process plan operations read, so they are loaded with the bill.
 */
package kd.bd.mpdm.common.manuftech;

import java.util.List;

import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 工序计划公共方法
 */
public class ManuftechUtil {

    private ManuftechUtil() {
    }

    /**
     * 加载工序计划操作所需字段：the header, the order entry it is made for, and the operation rows'
     * numbers, quantities, status and times.
     */
    public static void setEntityColumn(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("mftentryseq");
        for (String field : new String[]{"id", "seq", "oprno", "oprparent", "oprnonum", "oprparentnum", "oprqty",
                "oprtotalinqty", "oprtotaloutqty", "oprstatus", "oprinvalid", "oproperation", "oprworkcenter",
                "oprstarttime", "oprfinishtime"}) {
            // Entry fields are requested with "oprentryentity." as prefix. Nothing checks whether
            // a key is already in the list, so keys added earlier may appear twice.
            fieldKeys.add("oprentryentity." + field);
        }
    }
}
