/*
 * Builds segmentation-restructuring bills ("pom_segresbill") for each entity in an operation's
 * transaction, saves them in one batch and records their ids. The subclass hook setSegResBill adds
 * its bills to a shared list first. Then, for entities whose sourceorderexecute flag is false,
 * each "beforesegmentrestruc" entry with base quantity left over gets one more bill, built by
 * createSegResBill, setBeforeData and setAfterData in that order. setAfterData depends on that
 * order, because it reads the type that createSegResBill set. A failed save throws KDBizException
 * with every reported message; a successful one stores the joined bill ids in the operation
 * option.
 */
package kd.bd.mpdm.opplugin.splitandrestruct;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 执行分割改制，生成分割改制单
 **/
public abstract class ExecuteSegResTplOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // One list is shared by the subclass hook and the remaining-quantity loop, so one save
        // call covers every bill made for every entity.
        ArrayList<DynamicObject> segResBillList = new ArrayList<>(16);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // The hook runs for every entity, whatever its flag, and before that entity's
            // remaining-quantity bills, so its bills come earlier in the list.
            setSegResBill(dataEntity, segResBillList);
            // Entities flagged sourceorderexecute get only the hook's bills and no
            // remaining-quantity bills.
            if (!dataEntity.getBoolean("sourceorderexecute")) {
                DynamicObjectCollection beforeEntries = dataEntity.getDynamicObjectCollection("beforesegmentrestruc");
                for (DynamicObject beforeEntry : beforeEntries) {
//            未被拆分完的剩余数量，也需要生成分割改制单
                    BigDecimal totalseparablebaseqty = beforeEntry.getBigDecimal("totalseparablebaseqty");
                    BigDecimal separablebaseqty = beforeEntry.getBigDecimal("separablebaseqty");
                    // Only base quantities decide here. For example, separablebaseqty 10 and
                    // totalseparablebaseqty 7 leave 3, which is positive, so a bill is made. A
                    // total of 10 or more gives zero or less, and the entry is skipped.
                    BigDecimal remainingBaseQty = separablebaseqty.subtract(totalseparablebaseqty);
                    if (remainingBaseQty.compareTo(BigDecimal.ZERO) > 0) {
                        // Type is set here and header plus before-side fields next; the after-side
                        // step comes last because it branches on the type.
                        DynamicObject segResBill = createSegResBill(dataEntity);
                        setBeforeData(segResBill, beforeEntry, dataEntity);
                        setAfterData(segResBill, beforeEntry, dataEntity);
                        segResBillList.add(segResBill);
                    }
                }
            }
        }
        // With no bills the save is skipped and no segResBillIds variable is set.
        if (!segResBillList.isEmpty()) {
            String tip = ResManager.loadKDString("保存分割改制单失败：", "ExecuteSegResTplOpPlugin_1", "bd-mpdm-opplugin",
                new Object[0]);
            // All bills go through the "save" operation in a single call, so one invalid bill
            // fails the whole batch.
            OperationResult saveOperateResult =
                OperationServiceHelper.executeOperate("save", "pom_segresbill", segResBillList.toArray(new DynamicObject[0]),
                    OperateOption.create());
            if (!saveOperateResult.isSuccess()) {
                // The message joins the tip, the result message and each error or validation
                // message in order, with no separators between them.
                StringBuilder stringBuilder = new StringBuilder(tip);
                stringBuilder.append(saveOperateResult.getMessage());
                List<IOperateInfo> allErrorOrValidateInfo = saveOperateResult.getAllErrorOrValidateInfo();
                if (!allErrorOrValidateInfo.isEmpty()) {
                    for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                        stringBuilder.append(iOperateInfo.getMessage());
                    }
                }
                // Throwing here stops the operation, so no ids are recorded when the save fails.
                throw new KDBizException(stringBuilder.toString());
            }
            StringJoiner joiner = new StringJoiner(",");
            // Ids are read from the bill objects in list order and joined with commas, such as
            // "101,102".
            segResBillList.forEach(segResBill -> joiner.add(segResBill.getString("id")));
            // The ids are stored in this operation's option under the key segResBillIds.
            this.getOption().setVariableValue("segResBillIds", joiner.toString());
        }
    }

    /**
     * Creates an empty bill with billstatus "A" and picks the type from the source entity's type
     * name: "A" for pom_restructure_invent, "B" for pom_restructure_product, "C" for
     * pom_segmentation_product and "D" for pom_segmentation_out. Any other name leaves the type
     * unset, which sends setAfterData down its endrestrucorder branch.
     */
    public DynamicObject createSegResBill(DynamicObject dataEntity) {
        DynamicObject segResBill = BusinessDataServiceHelper.newDynamicObject("pom_segresbill");
        segResBill.set("billstatus", "A");
        String billName = dataEntity.getDataEntityType().getName();
        if ("pom_restructure_invent".equals(billName)) {
            segResBill.set("segmentrestructurtype", "A");
        } else if ("pom_restructure_product".equals(billName)) {
            segResBill.set("segmentrestructurtype", "B");
        } else if ("pom_segmentation_product".equals(billName)) {
            segResBill.set("segmentrestructurtype", "C");
        } else if ("pom_segmentation_out".equals(billName)) {
            segResBill.set("segmentrestructurtype", "D");
        }
        return segResBill;
    }

    /**
     * Subclasses append their own bills for the given entity to the list; it is called once for
     * each entity before the remaining-quantity bills are built.
     */
    public abstract void setSegResBill(DynamicObject dataEntity, ArrayList<DynamicObject> segResBillList);

    /**
     * 设置单据头及分割前信息
     */
    public void setBeforeData(DynamicObject segResBill, DynamicObject beforeData, DynamicObject dataEntity) {
        // Header fields come from the source entity and the request: org from the entity, and the
        // current user as both requester and creator.
        segResBill.set("org", dataEntity.get("org"));
//        单据日期
        Date currentDate = Date.from(Instant.now());
        segResBill.set("billdate", currentDate);
        segResBill.set("requester", RequestContext.get().getCurrUserId());
        segResBill.set("creator", RequestContext.get().getCurrUserId());
        segResBill.set("producttype", "A");
        segResBill.set("bookdate", currentDate);

        // The source entity's sourceorderexecute flag is carried onto the bill.
        segResBill.set("sourceorderexecute", dataEntity.get("sourceorderexecute"));

        // The "pb" fields copy the before-entry as it stands, field by field.
        segResBill.set("pbmftmaterial", beforeData.get("mftmaterial"));
        segResBill.set("pbmaterial", beforeData.get("material"));
        segResBill.set("pbconfiguredcode", beforeData.get("configuredcode"));
        segResBill.set("pbbdproject", beforeData.get("bdproject"));
        segResBill.set("pbwbs", beforeData.get("wbs"));
        segResBill.set("pbtracknumber", beforeData.get("tracknumber"));
        segResBill.set("pbrequiretype", beforeData.get("requiretype"));
        segResBill.set("pbordernumber", beforeData.get("srcbillno"));
        segResBill.set("pbproducedept", beforeData.get("orderproducedept"));
        segResBill.set("pbtransactiontype", beforeData.get("transactiontype"));
        segResBill.set("pbmanuversion", beforeData.get("manuversion"));
        segResBill.set("pbbom", beforeData.get("bomid"));
        segResBill.set("pbprocessroute", beforeData.get("processroute"));
        segResBill.set("pbunit", beforeData.get("unit"));
        segResBill.set("pbqty", beforeData.get("qty"));
        // The full separable quantity is used as the restructurable quantity.
        segResBill.set("pbcanrestructurqty", beforeData.get("separableqty"));
        segResBill.set("pbauxptyunit", beforeData.get("auxptyunit"));
        segResBill.set("pbauxptyqty", beforeData.get("auxptyqty"));
        segResBill.set("pbbaseunit", beforeData.get("baseunit"));
        segResBill.set("pbbaseqty", beforeData.get("baseqty"));
        // The full separable base quantity is used here too, matching pbcanrestructurqty above.
        segResBill.set("pbcanrestructurbaseqty", beforeData.get("separablebaseqty"));
        // When the entry points to an order row, a query finds the order header whose
        // treeentryentity holds that row id, and the header id is stored; the query result is used
        // without a null check.
        if (beforeData.getDynamicObject("orderseq") != null) {
            DynamicObject mftOrder = QueryServiceHelper.queryOne("pom_mftorder", "id",
                new QFilter[] {new QFilter("treeentryentity.id", "=", beforeData.getDynamicObject("orderseq").getLong("id"))});
            segResBill.set("pborderid", mftOrder.get("id"));
        }
        // The order-row reference is copied even when it is null, in which case pborderid was not
        // set.
        segResBill.set("pborderentryid", beforeData.get("orderseq"));
        segResBill.set("pbecostcenter", beforeData.get("ecostcenter"));

        // These three source fields are copied only when the entry's type declares them, since
        // each source entity type can have a different entry layout.
        if (beforeData.containsProperty("besupplyorg")) {
            segResBill.set("pbsupplyorg", beforeData.get("besupplyorg"));
        }
        if (beforeData.containsProperty("bewarehouse")) {
            segResBill.set("pbwarehouse", beforeData.get("bewarehouse"));
        }
        if (beforeData.containsProperty("belocation")) {
            segResBill.set("pblocation", beforeData.get("belocation"));
        }
    }

    /**
     * 设置分割后的数据
     */
    private void setAfterData(DynamicObject segResBill, DynamicObject beforeEntry, DynamicObject dataEntity) {
        // The restructure quantities are what remains after earlier splits, found by the same
        // subtraction as in beginOperationTransaction. For example, separableqty 10 less
        // totalseparableqty 4 sets pbrestructurqty to 6.
        BigDecimal totalseparableqty = beforeEntry.getBigDecimal("totalseparableqty");
        BigDecimal separableqty = beforeEntry.getBigDecimal("separableqty");
        BigDecimal remainingQty = separableqty.subtract(totalseparableqty);
        segResBill.set("pbrestructurqty", remainingQty);
        BigDecimal totalseparablebaseqty = beforeEntry.getBigDecimal("totalseparablebaseqty");
        BigDecimal separablebaseqty = beforeEntry.getBigDecimal("separablebaseqty");
        BigDecimal remainingBaseQty = separablebaseqty.subtract(totalseparablebaseqty);
        segResBill.set("pbrestructurbaseqty", remainingBaseQty);
        // This method expects orderseq and mftmaterial to be set: plan times, warehouse and
        // location are read straight from the order row, and masterid from the material.
        DynamicObject orderEntry = beforeEntry.getDynamicObject("orderseq");
        DynamicObject mftmaterial = beforeEntry.getDynamicObject("mftmaterial");

        segResBill.set("pamftmaterial", mftmaterial);
        // The after-side material is the master record of the entry's manufacturing material,
        // while pamftmaterial keeps the material itself.
        segResBill.set("pamaterial", beforeEntry.getDynamicObject("mftmaterial").get("masterid"));
        segResBill.set("paauxproperty", beforeEntry.get("auxproperty"));
        segResBill.set("paconfiguredcode", beforeEntry.get("configuredcode"));
        segResBill.set("pabdproject", beforeEntry.get("bdproject"));
        segResBill.set("pawbs", beforeEntry.get("wbs"));
        segResBill.set("patracknumber", beforeEntry.get("tracknumber"));
        segResBill.set("parequiretype", beforeEntry.get("requiretype"));
        segResBill.set("paproducedept", beforeEntry.get("orderproducedept"));
        segResBill.set("pabiztype", beforeEntry.get("biztype"));
        segResBill.set("patransactiontype", beforeEntry.get("transactiontype"));

        segResBill.set("paunit", beforeEntry.get("unit"));
        // The after-side quantities take the entry's qty and baseqty, not the remaining quantities
        // set above.
        segResBill.set("parestructurqty", beforeEntry.get("qty"));
        segResBill.set("pabaseunit", beforeEntry.get("baseunit"));
        segResBill.set("parestructurbaseqty", beforeEntry.get("baseqty"));
        segResBill.set("pabom", beforeEntry.get("bomid"));
        segResBill.set("paprocessroute", beforeEntry.get("processroute"));
        segResBill.set("paworkcenter", beforeEntry.get("workcenter"));
        segResBill.set("paplanpreparetime", orderEntry.get("planpreparetime"));
        segResBill.set("paplanbegintime", orderEntry.get("planbegintime"));
        segResBill.set("paplanendtime", orderEntry.get("planendtime"));
        // Each new bill starts with deal status "A".
        segResBill.set("padealstatus", "A");
        segResBill.set("paorderentryid", beforeEntry.get("orderseq"));
        segResBill.set("pacostbatchno", beforeEntry.get("batchno"));
        segResBill.set("paexpendbomtime", beforeEntry.get("expendbomtime"));
        segResBill.set("pasplitwarehouse", beforeEntry.getDynamicObject("orderseq").get("warehouse"));
        segResBill.set("palocation", beforeEntry.getDynamicObject("orderseq").get("location"));
        segResBill.set("paecostcenter", beforeEntry.get("ecostcenter"));
        // This flag is set on every bill built here, and this method is only called for remaining
        // quantities.
        segResBill.set("remainingqtysr", true);
        segResBill.set("paauxptyunit", beforeEntry.get("auxptyunit"));
        segResBill.set("paauxptyqty", beforeEntry.get("auxptyqty"));
        segResBill.set("pacostratio", 100);
        // Types "C" and "D" look up cost fields in the "endsegment" rows; other types, including
        // an unset type, use the "endrestrucorder" rows.
        String segmentrestructurtype = segResBill.getString("segmentrestructurtype");
        if ("C".equals(segmentrestructurtype) || "D".equals(segmentrestructurtype)) {
            DynamicObjectCollection endsegments = dataEntity.getDynamicObjectCollection("endsegment");
            for (DynamicObject endsegment : endsegments) {
                DynamicObject splitmaterial = endsegment.getDynamicObject("splitmaterial");
                // Rows match on material id. The first match fills the four cost fields and ends
                // the loop, and with no match those fields stay unset.
                if (splitmaterial.getLong("id") == mftmaterial.getLong("id")) {
                    segResBill.set("pacostorg", endsegment.get("splitcostorg"));
                    segResBill.set("pacostmaterial", endsegment.get("splitcostmaterial"));
                    segResBill.set("pacostwarehouse", endsegment.get("splitcostwarehouse"));
                    segResBill.set("pacostlocation", endsegment.get("splitcostlocation"));
                    break;
                }
            }
        } else {
            // This branch mirrors the one above, taking the same four split-cost fields from the
            // "endrestrucorder" rows instead.
            DynamicObjectCollection endrestrucorders = dataEntity.getDynamicObjectCollection("endrestrucorder");
            for (DynamicObject endrestrucorder : endrestrucorders) {
                DynamicObject splitmaterial = endrestrucorder.getDynamicObject("splitmaterial");
                if (splitmaterial.getLong("id") == mftmaterial.getLong("id")) {
                    segResBill.set("pacostorg", endrestrucorder.get("splitcostorg"));
                    segResBill.set("pacostmaterial", endrestrucorder.get("splitcostmaterial"));
                    segResBill.set("pacostwarehouse", endrestrucorder.get("splitcostwarehouse"));
                    segResBill.set("pacostlocation", endrestrucorder.get("splitcostlocation"));
                    break;
                }
            }
        }
    }

}
