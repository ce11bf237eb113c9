/*
 * Runs a single query against the serial-number bill relation entity and returns a DataSet. The
 * rows hold relation header fields and serial-number entry fields for the given bills of one bill
 * type and one entry key. Extra dimension columns are appended to a fixed select list, one per
 * entry of a numbered dimension map, such as the map built by SNBillConfigHelper.getSndims.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator.sn;

import java.util.Collection;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillSNRelationHelper {

    /**
     * Fixed select list. Entry fields are aliased so that DataSet rows expose flat names such as
     * seq, snnumber, relmainfileid, sninvorg and handlestatus.
     */
    private static final String SELECTFIELD_INCLUDESRC = "billtype, billid, entrykey, entryid, srcbilltype, srcbillid, srcentrykey, "
            + "srcentryid, srcisreq, entryentity.seq as seq,"
            + "entryentity." + BillSNRelationConsts.SN_NUMBER + " as " + BillSNRelationConsts.SN_NUMBER
            + ", entryentity.snmainfileid as relmainfileid,entryentity.remark as remark,"
            + "entryentity.invorg as sninvorg,"
            + "entryentity.id as snrelentryid,"
            + "entryentity.handlestatus as handlestatus";
    private static String DIM_PRE = "dim";

    /**
     * 返回序列号收发单据关系中的数据集
     *
     * @param billIds   单据ID集合
     * @param billtype  单据类型
     * @param entrytype 序列号录入字段的entrykey
     * @param dims      序列号维度配置，按序号追加维度关联字段
     * @return 序列号收发单据关系数据集
     */
    public static DataSet getBillEntrySNRelationDataSet(
            Collection<Long> billIds, String billtype, String entrytype,
            Map<Integer, Map<String, Object>> dims) {

        StringBuilder selects = new StringBuilder(
                SELECTFIELD_INCLUDESRC);

        // A null or empty map leaves only the fixed columns.
        if (dims != null && !dims.isEmpty()) {
            for (Map.Entry<Integer, Map<String, Object>> dim : dims.entrySet()) {
                Integer seq = dim.getKey();
                // Each dimension becomes a column aliased as "dim" plus its key. For example, key
                // 2 with relcolumn lotnumber appends ",entryentity.lotnumber as dim2".
                String dimkey = DIM_PRE + seq;
                Map<String, Object> dimval = dim.getValue();

                String relcolumn = (String) dimval.get("relcolumn");

                selects.append(",entryentity.").append(relcolumn).append(" as ").append(dimkey);
            }
        }

        // The three conditions are joined with AND. A row must match a bill id in the collection,
        // the bill type and the entry key.
        QFilter filter = new QFilter(BillSNRelationConsts.BILL_ID, "in", billIds)
                .and(BillSNRelationConsts.BILL_TYPE, "=", billtype).and(BillSNRelationConsts.ENTYRKEY, "=", entrytype);
        // An empty sort string is passed, so no ordering is requested.
        return QueryServiceHelper.queryDataSet(
                BillSNRelationHelper.class.getName(), BillSNRelationConsts.KEY_BILLSNREL,
                selects.toString(),
                filter.toArray(), "");
    }

}
