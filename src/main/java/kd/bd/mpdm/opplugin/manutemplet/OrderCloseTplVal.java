/*
 * Checks a close operation on work-order bills row by row before it runs. validate first makes
 * sure the operateOption variable holds a row selection, filling it through autoSelectAllRows when
 * it is absent or empty. It then gathers the selected entry ids of bills whose transaction type is
 * not force-close and asks OrderCloseTplUtils.checkPushInfoAndClose for per-entry blocking
 * messages, using a mode chosen from the bill entity name. Those messages become JSON records, and
 * errors are raised on the bills only when every gathered entry came back with messages. Whenever
 * any records exist, they are put in the tplvalclose option variable.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.OrderCloseTplUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class OrderCloseTplVal extends AbstractValidator {

    /**
     * Starting value of entityName, and the entity name that keeps mode 1 below.
     */
    private static String entityid = "pom_mftorder";

    /**
     * do  check
     *
     */
    @Override
    public void validate() {
        Set<Long> orderEntryIdSet = new HashSet<>(16);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String entityName = entityid;
        // The selection is filled in automatically only when operateOption is missing or empty, so
        // a caller-supplied selection is left as it is.
        boolean containsVariable = this.getOption().containsVariable("operateOption");
        if (!containsVariable) {
            autoSelectAllRows();
        } else {
            String operateOption = this.getOption().getVariableValue("operateOption");
            if (operateOption.isEmpty()) {
                autoSelectAllRows();
            }
        }
        // Read again here because autoSelectAllRows may just have written it.
        String operateOptionStr = this.getOption().getVariableValue("operateOption");
        Set<String> billSelectRowInfoSet = new HashSet<>(16);
        if (StringUtils.isNotBlank(operateOptionStr)) {
            billSelectRowInfoSet = AtomServiceUtilsOp.getBillSelectRowInfoSet(operateOptionStr);
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject mftOrderBill = extendedDataEntity.getDataEntity();
            // Overwritten on each pass, so the mode below comes from the last bill's entity type;
            // with no bills it stays pom_mftorder.
            entityName = extendedDataEntity.getDataEntity().getDataEntityType().getName();
            DynamicObject transactiontype = mftOrderBill.getDynamicObject("transactiontype");
            Boolean isforceclose = transactiontype.getBoolean("isforceclose");
            // Bills whose transaction type allows force close skip the check entirely, and none of
            // their entries reach the lookup.
            if (!isforceclose) {
                DynamicObjectCollection entrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entry : entrys) {
                    long mftOrderBillEntryId = (Long) entry.getPkValue();
                    // Entry ids are matched as strings against the parsed selection; for example,
                    // entry 10 is kept only if "10" is in the set.
                    if (billSelectRowInfoSet.contains(String.valueOf(mftOrderBillEntryId))) {
                        orderEntryIdSet.add(mftOrderBillEntryId);
                    }
                }
            }
        }
        // Mode by entity: pom_mftorder gives 1, pom_mroorder 7, prop_mftorder 9, and any other
        // name 2.
        String modetype = "1";
        if (!entityid.equals(entityName)) {
            modetype = "2";
        }
        if ("pom_mroorder".equals(entityName)) {
            modetype = "7";
        }
        if ("prop_mftorder".equals(entityName)) {
            modetype = "9";
        }
        JSONArray jarray = new JSONArray();
        // infoMap is keyed by entry id, and an entry with no list in it produces no record below.
        Map<Long, List<String>> infoMap = OrderCloseTplUtils.checkPushInfoAndClose(orderEntryIdSet, modetype, false, "0");
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject mftOrderBill = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryCols = mftOrderBill.getDynamicObjectCollection("treeentryentity");
            for (int j = 0; j < entryCols.size(); j++) {
                DynamicObject entry = entryCols.get(j);
                Long mftOrderBillEntryId = (Long) entry.getPkValue();
                List<String> infoList = infoMap.get(mftOrderBillEntryId);
                if (null != infoList && infoList.size() > 0) {
                    for (String info : infoList) {
                        if (StringUtils.isNotBlank(info)) {
                            // The row number is the entry's 1-based position in treeentryentity,
                            // so the third entry with message m reads as row 3 followed by m.
                            String format = String.format(ResManager.loadKDString("第%1$s行%2$s", "OrderCloseTplVal_1", "bd-mpdm-opplugin", new Object[0]), j + 1, info);
                            JSONObject json = new JSONObject();
                            json.put("msg", format);
                            json.put("id", mftOrderBill.getPkValue());
                            json.put("billno", mftOrderBill.getString("billno"));
                            jarray.add(json);
                        }
                    }
                }
            }
        }
        // 代表所有的行都不能关闭
        if (infoMap.size() == orderEntryIdSet.size()) {
            // When every gathered entry is blocked, each bill gets one error, taken from the first
            // JSON record carrying its id, and that record is marked dealmsg 1. If no entries were
            // gathered and infoMap is empty, both sizes are 0 and the loop runs, but jarray is
            // then empty, so nothing is reported.
            for (int index = 0; index < dataEntities.length; index++) {
                ExtendedDataEntity extendedDataEntity = dataEntities[index];
                DynamicObject mftOrderBill = extendedDataEntity.getDataEntity();
                for (int i = 0; i < jarray.size(); i++) {
                    JSONObject obj = (JSONObject) jarray.get(i);
                    Long orderid = Long.parseLong(obj.get("id").toString());
                    if (orderid.equals(mftOrderBill.getPkValue())) {
                        obj.put("dealmsg", "1");
                        // getDataEntities()[index] is the same position as dataEntities[index], so
                        // the error attaches to the bill the record belongs to.
                        addErrorMessage(this.getDataEntities()[index], obj.get("msg").toString());
                        break;
                    }
                }
            }
        }
        // Records are passed on as a JSON array of msg, id, billno and optional dealmsg, whether
        // or not errors were raised above.
        if (!jarray.isEmpty()) {
            this.getOption().setVariableValue("tplvalclose", jarray.toJSONString());
        }
    }

    /**
     * 自动勾选所有行
     */
    private void autoSelectAllRows() {
        // Builds the selection string as billno,entryId@@@ for each entry with producttype C,
        // across all bills; for example, bill MO1 with C entries 10 and 12 gives
        // MO1,10@@@MO1,12@@@. Other product types stay unselected, and with no C entries an empty
        // string is written.
        StringBuilder sb = new StringBuilder();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String billno = dataEntity.getString("billno");
            DynamicObjectCollection entrycol = dataEntity.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entrycol) {
                String producttype = entry.getString("producttype");
                if ("C".equals(producttype)) {
                    Object entryPK = entry.getPkValue();
                    sb.append(billno).append(',').append(entryPK).append("@@@");
                }
            }
        }
        this.getOption().setVariableValue("operateOption", sb.toString());
    }

}
