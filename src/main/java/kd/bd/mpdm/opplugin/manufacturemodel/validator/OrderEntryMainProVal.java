/*
 * Checks product types, main-product links and WBS consistency on the tree entries of orders. The
 * first pass collects the process route and BOM ids that all entries refer to. Two data set
 * queries then map each route id and each BOM id to its WBS id, and a second pass checks each
 * entry. A type C entry must not link a main product (pid). A non-C entry must link one, unless
 * the option isInvokeByXorderAudit is "true". An entry that has a WBS must match the WBS of its
 * BOM and of its process route whenever that WBS is non-zero.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/****************
 * 校验订单分录的产品类型与主产品关联，以及WBS与BOM、工艺路线的属性WBS是否匹配
 */
public class OrderEntryMainProVal extends AbstractValidator {

    @Override
    public void validate() {
        // Read as a string with "false" as the default; only the exact value "true" turns off the
        // check that a main product is required.
        String invokeByXorderAudit = this.getOption().getVariableValue("isInvokeByXorderAudit","false");
        HashMap<Long,Long> routeWbsMap = new HashMap<>();
        HashMap<Long,Long> bomWbsMap = new HashMap<>();
        // 收集BOM版本ID 用于查询BOM版本和WBS的对应关系
        Set<Long> bomIdSet = new HashSet<>();
        // 收集工艺路线ID 用于查询工艺路线和WBS的对应关系
        Set<Long> routeIdSet = new HashSet<>();
        // The sets remove duplicate ids shared by entries or bills, so each route or BOM is
        // queried only once.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject manufactureBill = dataEntities[i].getDataEntity();
            DynamicObjectCollection dyCol = manufactureBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject dym : dyCol) {
                if(dym.get("processroute")!=null){
                    routeIdSet.add((Long)dym.getDynamicObject("processroute").getPkValue());
                }
                if(dym.get("bomid")!=null){
                    bomIdSet.add((Long)dym.getDynamicObject("bomid").getPkValue());
                }
            }
        }
        // 在上面的循环中收集出来的工艺路线ID，一次性查询出所有需要校验的WBS信息，放入到map中
        QFilter qfilter = new QFilter("id", "in", routeIdSet);
        // One query reads id and wbs.id for all collected routes; the query name is the class plus
        // a suffix, and try-with-resources closes the data set.
        try (DataSet routeDataSet = QueryServiceHelper.queryDataSet(this.getClass() + "findProcessRoute", "pdm_route",
                "id,wbs.id", qfilter.toArray(), null)) {
            for (Row row : routeDataSet) {
                routeWbsMap.put(row.getLong("id"), row.getLong("wbs.id"));
            }
        }

        // 在上面的循环中收集出来的BOM版本ID，一次性查询出所有需要校验的WBS信息，放入到map中
        QFilter bomQFilter = new QFilter("id", "in", bomIdSet);
        // Same lookup for BOM versions, filling bomWbsMap from pdm_mftbom.
        try (DataSet bomDataSet = QueryServiceHelper.queryDataSet(this.getClass() + "findBom", "pdm_mftbom",
                "id,wbs.id", bomQFilter.toArray(), null)) {
            for (Row row : bomDataSet) {
                bomWbsMap.put(row.getLong("id"), row.getLong("wbs.id"));
            }
        }
        //再循环一次，将数据与查询放到map中的数据进行对比，
        for (int i = 0; i < dataEntities.length; i++) {
            // 获取数据，对每条单据进行检查
            DynamicObject manufactureBill = dataEntities[i].getDataEntity();
            DynamicObjectCollection dyCol = manufactureBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject dym : dyCol) {
                //  1.产品类型为C且已关联主产品时提示：
                //  第x行分录“产品类型”不允许为主产品。
                if (StringUtils.equals("C", dym.getString("producttype"))) {
                    // A pid above 0 means a main product is linked, which a type C entry may not
                    // have.
                    if (dym.getLong("pid")  > 0) {
                        this.addErrorMessage(dataEntities[i],
                                String.format(ResManager.loadKDString("第%s行分录“产品类型”不允许为主产品。",
                                        "OrderEntryMainProVal_0", "bd-mpdm-opplugin" , new Object[0]),
                                        dym.getInt("seq")));
                    }
                }
                // 2.产品类型不为C，且主产品为空时提示:
                // 第x行分录“产品类型”不是主产品，需要关联主产品。
                if(!StringUtils.equals("true",invokeByXorderAudit)){
                    // A non-C entry with a null or zero pid gets an error; this check is skipped
                    // when the option turns it off.
                    if (!StringUtils.equals("C", dym.getString("producttype"))&&(null == dym.get("pid")|| dym.getLong("pid") == 0L)) {
                            this.addErrorMessage(dataEntities[i],
                                    String.format(ResManager.loadKDString("第%s行分录“产品类型”不是主产品，需要关联主产品。",
                                            "OrderEntryMainProVal_1", "bd-mpdm-opplugin" , new Object[0]),
                                            dym.getInt("seq")));
                    }
                }

                // 3.WBS字段有值时逻辑校验
                // 第1行分录“WBS”与“BOM”的属性WBS不匹配
                if (dym.get("wbs") != null) {
                    DynamicObject wbs = dym.getDynamicObject("wbs");
                    // BOM不为空 WBS与BOM不匹配
                    if (dym.get("bomid") != null && bomWbsMap.get(dym.getDynamicObject("bomid").getPkValue()) != 0) {
                        // Compares the entry's WBS primary key with the BOM's WBS id; for example,
                        // entry WBS 200 against BOM WBS 300 reports a mismatch for that seq.
                        if (!wbs.getPkValue().equals(bomWbsMap.get(dym.getDynamicObject("bomid").getPkValue()))) {
                            this.addErrorMessage(dataEntities[i],
                                    String.format(ResManager.loadKDString(
                                            "第%1d行分录“WBS”与“BOM”的属性WBS不匹配。", "OrderEntryMainProVal_2", "bd-mpdm-opplugin", new Object[0]),
                                            dym.getInt("seq")));
                        }
                    }
                    // 第1行分录“WBS”与“工艺路线编码”的属性WBS不匹配
                    // 工艺路线不为空 WBS与工艺路线不匹配
                    if (dym.get("processroute") != null && routeWbsMap.get(dym.getDynamicObject("processroute").getPkValue()) != 0) {
                        // The same comparison against the process route's WBS, with its own
                        // message, so one entry can get both errors.
                        if (!wbs.getPkValue().equals(routeWbsMap.get(dym.getDynamicObject("processroute").getPkValue()))) {
                            this.addErrorMessage(dataEntities[i],
                                    String.format(ResManager.loadKDString(
                                            "第%1d行分录“WBS”与“工艺路线编码”的属性WBS不匹配。", "OrderEntryMainProVal_3", "bd-mpdm-opplugin", new Object[0]),
                                            dym.getInt("seq")));
                        }
                    }
                }
            }
        }
    }
}
