/*
 * Blocks operation-plan status operations on selected operation rows whose current status does not
 * allow them. FROM_STATUS maps each operation key to a string of status letters it may start from.
 * validate reads the selected row ids from the operateOption variable and checks only the
 * operation rows whose id is among them. Operation keys without a mapping, other than uncancel,
 * are not checked.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 工序计划状态操作校验：each operation row selected in operateOption (a JSON array of row ids)
 * must be in a status the operation starts from; cancel needs a valid row not yet started,
 * uncancel a cancelled one.
 */
public class TechnicsTplValidators extends AbstractValidator {

    /** 操作 -> 允许的工序状态 */
    private static final Map<String, String> FROM_STATUS = new HashMap<>(16);

    static {
        // A status is allowed when its letter appears in the string; for example, cancel accepts
        // A, B, C or D, and closed accepts A through F.
        FROM_STATUS.put("donothing_cancel", "ABCD");
        FROM_STATUS.put("donothing_confirm", "B");
        FROM_STATUS.put("donothing_release", "C");
        FROM_STATUS.put("donothing_start", "D");
        FROM_STATUS.put("donothing_finish", "E");
        FROM_STATUS.put("donothing_closed", "ABCDEF");
        FROM_STATUS.put("donothing_unplan", "B");
        FROM_STATUS.put("donothing_unconfirm", "C");
        FROM_STATUS.put("donothing_unrelease", "D");
        FROM_STATUS.put("donothing_unstart", "E");
        FROM_STATUS.put("donothing_unfinish", "F");
    }

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        boolean uncancel = "donothing_uncancel".equals(operateKey);
        String fromStatus = FROM_STATUS.get(operateKey);
        String selectRows = getOption().getVariableValue("operateOption", "");
        // When no rows are selected, nothing is checked.
        if ((fromStatus == null && !uncancel) || StringUtils.isBlank(selectRows)) {
            return;
        }
        Set<String> selected = new HashSet<>();
        // Ids are turned into strings on both sides, so a JSON number parsed as Integer or Long
        // still matches the row's primary key.
        JSON.parseArray(selectRows, Object.class).forEach(id -> selected.add(String.valueOf(id)));
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection oprs = bill.getDynamicObjectCollection("oprentryentity");
            for (int i = 0; i < oprs.size(); i++) {
                DynamicObject opr = oprs.get(i);
                if (!selected.contains(String.valueOf(opr.getPkValue()))) {
                    continue;
                }
                String status = opr.getString("oprstatus");
                boolean invalid = opr.getBoolean("oprinvalid");
                // Uncancel needs the row to be cancelled (oprinvalid true); other operations need
                // a row that is not cancelled and has a non-empty status, and the empty test
                // matters because contains("") is true for every string.
                boolean allowed = uncancel ? invalid
                        : !invalid && StringUtils.isNotEmpty(status) && fromStatus.contains(status);
                if (!allowed) {
                    // The row number is the position in the collection plus one, not the seq
                    // field.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("工序计划%1$s第%2$s行工序的状态不允许执行“%3$s”。",
                            "TechnicsTplValidators_0", "bd-mpdm-opplugin", new Object[0]), bill.getString("billno"), i + 1,
                            getOperationName()));
                }
            }
        }
    }
}
