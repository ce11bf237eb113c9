/*
 * Checks, on save or submit, whether a serial number on an entry row is occupied by a bill entry
 * it may not use, and logs a localized message when it is. The public method delegates to the
 * occupancy check. That check lets process report bills pass when the occupier is their own
 * manufacture order row, a warehouse-point report from the link map, or an order that already has
 * a completion in-bill. Otherwise checkOccupyMove accepts the occupier only if it is the row
 * itself or one of its upstream ancestors.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator.sn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 序列号主档相关校验--状态校验
 */
public class SNMainFileStatusValidateHelper {

    /**
     * Status codes A to E mapped to localized labels, filled once in the static block and only
     * read afterwards; any other code yields null, which String.format prints as the text null in
     * the message.
     */
    private static Map<String, String> snStatusENToCN=new HashMap<>(5);
    static{
        snStatusENToCN.put("A", ResManager.loadKDString("待入库", "SNMainFileStatusValidateHelper_0", "scmc-sbs-form"));
        snStatusENToCN.put("B", ResManager.loadKDString("在库", "SNMainFileStatusValidateHelper_1", "scmc-sbs-form"));
        snStatusENToCN.put("C", ResManager.loadKDString("待出库", "SNMainFileStatusValidateHelper_2", "scmc-sbs-form"));
        snStatusENToCN.put("D", ResManager.loadKDString("出库", "SNMainFileStatusValidateHelper_3", "scmc-sbs-form"));
        snStatusENToCN.put("E", ResManager.loadKDString("调拨在途", "SNMainFileStatusValidateHelper_4", "scmc-sbs-form"));
    }

    /**
     * 保存提交时 状态校验
     */
    public static void validateSNStatusBySubmit(Map<String, Object> snDataSetRow, Map<String, Object> opeAttrMap, ValidateInfoLogger validateInfo, Map<String, Set<String>> linkInfo) {

        checkOccupySNStatus(snDataSetRow,opeAttrMap, validateInfo,linkInfo);
    }

    /**
     * 校验序列号占用
     */
    private static void checkOccupySNStatus(Map<String, Object> snDataSetRow, Map<String, Object> opeAttrMap, ValidateInfoLogger validateInfo, Map<String, Set<String>> linkInfo) {

        // The row map must hold these keys with exactly these types, since each value is cast
        // directly and another type raises ClassCastException.
        String billtype = (String) snDataSetRow.get("billtype");
        Long billid = (Long) snDataSetRow.get("billid");
        Long entryid = (Long) snDataSetRow.get("entryid");
        String entrykey = (String) snDataSetRow.get("entrykey");
        Integer lineseq = (Integer) snDataSetRow.get("lineseq");
        String snnumber = (String) snDataSetRow.get("snnumber");
        String snstatus = (String) snDataSetRow.get("snstatus");
        String snStatusCN = snStatusENToCN.get(snstatus);

        Long occupybillid = (Long)snDataSetRow.get("occupybillid");
        Long occupybillentryid = (Long)snDataSetRow.get("occupybillentryid");

        String manufactureid = (String)snDataSetRow.get("manufactureid");
        String manufactureentryid = (String)snDataSetRow.get("manufactureentryid");

        // Link info is keyed by manufacture order id and entry id joined with an underscore; a
        // missing key gives null, which isWarehousePointOccupy treats as no match.
        Set<String> warehousePointReportIdInBillId = linkInfo.get(manufactureid+"_"+manufactureentryid);

        // A serial number counts as occupied when either occupy id is non-null and non-zero; an
        // unoccupied number passes with nothing logged.
        if(!isEmpty(occupybillid) || !isEmpty(occupybillentryid)){

            // 工序汇报 、工序组装汇报 在对应工单完工后允许反审核
            if(("sfc_processreportbill".equals(billtype) || "om_processreport".equals(billtype))
                    && (String.valueOf(occupybillid).equals(manufactureid) && String.valueOf(occupybillentryid).equals(manufactureentryid)
                    || isWarehousePointOccupy(occupybillid,occupybillentryid,warehousePointReportIdInBillId)
                    || inBillOccupy(billtype,manufactureid,manufactureentryid))) {
                // 工序汇报时， 如果是对应工单序列号，直接通过    ,组装工序汇报只能是对应工单
                return;
            } else {
                // 校验占用序列号是否为被当前反审核单据引用的前序单据
                if(checkOccupyMove(billid,billtype,entryid,entrykey,occupybillid,occupybillentryid)) {
                    validateInfo.putBillEntryInfo(billid, entrykey, lineseq,String.format(ResManager.loadKDString("引用了已被其他单据引用的序列号：%1$s-%2$s。",
                            "SNMainFileStatusValidateHelper_5", "scmc-sbs-form"), snnumber, snStatusCN));
                    return;
                }
            }
        }
    }

    /**
     * 判断序列号是否被仓库工序汇报单据占用
     */
    private static boolean isWarehousePointOccupy(Long occupybillid, Long occupybillentryid, Set<String> warehousePointReportIdInBillId) {
        // 根据反向追溯数据，从明细表找 仓库工序汇报单据id_仓库工序汇报单据明细ID；
        if(warehousePointReportIdInBillId != null){
            for(String billIdSub : warehousePointReportIdInBillId){
                // Each element must have the form billId_entryId; only the first two parts are
                // compared, as text, with the occupy ids.
                String billID = billIdSub.split("_")[0];
                String subId = billIdSub.split("_")[1];
                // 序列号占用一直 是针对 生产工单的
                if(String.valueOf(occupybillid).equals(billID) && String.valueOf(occupybillentryid).equals(subId)){
                    // 序列号引用的是 工序组装汇报，还是工序汇报 按理说要通过。  组装工序汇报时就算一直是组装工序汇报单据也不知道bomVersion的ID
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 判断序列号占用单据是否存在 完工入库单
     * @param billType
     */
    private static boolean inBillOccupy(String billType, String manufactureid, String manufactureentryid) {

        // Through short-circuit evaluation this query runs only for process report bills whose two
        // other checks failed; the outsourced report type checks its own in-bill type, every other
        // type the manufacture in-bill. The ids must be numeric text, as they are parsed as longs.
        String inBillType = "om_processreport".equals(billType)?"im_mdc_omcmplinbill":"im_mdc_mftmanuinbill";

        // 存在完工入库单则允许
        return ORM.create().exists(inBillType,
                new QFilter[]{new QFilter("billentry.manubillid", "=",Long.parseLong(manufactureid)),
                        new QFilter("billentry.manuentryid", "=",Long.parseLong(manufactureentryid))});
    }

    /**
     * 判断序列号的引用单据是否为前序单据
     * @return 是否违规占用
     */
    public static  boolean checkOccupyMove(Long billId,String billtype,Long entryId,String entrykey,Long occupybillid,Long occupybillentryid){
        List<BFRowLinkUpNode> upNodes = BFTrackerServiceHelper.loadLinkUpNodes(billtype, entrykey, new Long[]{billId}, new Long[]{entryId}, null);
        // Example with no upstream links: row bill 100 entry 10, occupied by bill 100 entry 10,
        // returns false; occupied by bill 100 entry 11, returns true.
        if(upNodes == null || upNodes.isEmpty()){
            // 没有反向追溯关系的单据 非当前单据占用就是违规
            if((!isEmpty(occupybillid) && !billId.equals(occupybillid)) || (!isEmpty(occupybillentryid) && !entryId.equals(occupybillentryid))){
                return true;
            }else{
                // 占用的是自己本身不算违规
                return false;
            }
        }

        // Ancestor ids go into two parallel lists that may hold duplicates; bill ids and entry ids
        // are later checked separately, not as pairs.
        List<Long> sourceBillId = new ArrayList<>();
        List<Long> sourceBillEntryId = new ArrayList<>();
        for(BFRowLinkUpNode upNode : upNodes){
            getAllSourceId(upNode.getSNodes(),sourceBillId,sourceBillEntryId);
        }
        // 无来源时，只有当前单据自身占用才不算违规
        if(sourceBillId.isEmpty() || sourceBillEntryId.isEmpty()){
            // 非当前单据
            if(!isEmpty(occupybillid) && !billId.equals(occupybillid)){
                return true;
            }
            if(!isEmpty(occupybillentryid) && !entryId.equals(occupybillentryid)){
                return true;
            }
            return false;
        }

        // 追溯关系、引用价格反写并不统一，增加追溯节点自身 ，是否是反向追溯关系中的单据，或单据分录的前序数据
        sourceBillId.add(billId);
        // The row itself is added so an occupation by its own bill or entry still passes. Example:
        // row (100,10) with ancestor (50,5); occupier (50,5) or (100,10) returns false, occupier
        // (60,5) returns true at the bill check.
        sourceBillEntryId.add(entryId);

        // 根据反向追溯，占用单据ID不是被其追溯的前序单据，则违规
        if(!isEmpty(occupybillid) && !sourceBillId.contains(occupybillid)){
            return true;
        }
        // 根据反向追溯，占用单据分录ID不是被其追溯的前序单据分录，则违规
        if(!isEmpty(occupybillentryid) && !sourceBillEntryId.contains(occupybillentryid)){
            return true;
        }
        return false;
    }

    /**
     * Depth-first walk that appends each node's bill id and entry id, then recurses into that
     * node's own sources; an empty map ends the recursion.
     */
    private static void getAllSourceId(Map<BFRowId, BFRowLinkUpNode> nodes, List<Long> sourceBillId, List<Long> sourceBillEntryId) {
        if(nodes.isEmpty()){
            return;
        }
        for(Map.Entry<BFRowId, BFRowLinkUpNode> node : nodes.entrySet()){
            BFRowId key = node.getKey();
            sourceBillId.add(key.getBillId());
            sourceBillEntryId.add(key.getEntryId());
            if(node.getValue().getSNodes().size() > 0){
                getAllSourceId(node.getValue().getSNodes(),sourceBillId,sourceBillEntryId);
            }
        }
    }

    /**
     * Null and zero both mean no id, so a zero occupy id counts as unoccupied.
     */
    private static boolean isEmpty(Long id){
        return id == null || id.equals(0L);
    }

}
