/*
 * Rejects process routes whose operation entry is empty. For every row it reports a blank
 * operation number, a number already used under the same parent, or an effective date later than
 * the expiry date. All faults of a route are collected in one pass rather than stopping at the
 * first, except that an empty entry ends the checks for that route.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 工艺路线校验：工序分录不能为空，工序号不能为空且同一工序序列内不能重复，工序生效日期不能晚于失效日期。
 */
public class ProcessRouteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extData : getDataEntities()) {
            DynamicObjectCollection processEntry = extData.getDataEntity().getDynamicObjectCollection("processentry");
            if (processEntry.isEmpty()) {
                addErrorMessage(extData, ResManager.loadKDString("工序分录不能为空。", "ProcessRouteValidator_0", "bd-mpdm-opplugin"));
                // Without rows nothing else can be checked, so the route moves on with this single
                // error.
                continue;
            }
            // Rebuilt for each route, so equal numbers on two different routes in the batch never
            // clash.
            Set<String> operationNos = new HashSet<>(processEntry.size());
            // The index gives the one-based row numbers in the messages, i + 1.
            for (int i = 0; i < processEntry.size(); i++) {
                DynamicObject entry = processEntry.get(i);
                String operationNo = entry.getString("operationno");
                // A number made only of spaces counts as blank and is never added to the key set.
                if (operationNo == null || operationNo.trim().isEmpty()) {
                    addErrorMessage(extData, String.format(ResManager.loadKDString("工序分录第%s行的工序号不能为空。",
                            "ProcessRouteValidator_1", "bd-mpdm-opplugin"), i + 1));
                } else if (!operationNos.add(entry.getString("parent") + "_" + operationNo.trim())) {
                    // The key joins parent and trimmed number. For example, "0010" and " 0010"
                    // under parent P both give "P_0010" and clash, while "0010" under two parents
                    // does not. Each repeat after the first raises one message, which shows the
                    // number as typed.
                    addErrorMessage(extData, String.format(ResManager.loadKDString("工序号“%s”重复。",
                            "ProcessRouteValidator_2", "bd-mpdm-opplugin"), operationNo));
                }
                Date validDate = entry.getDate("entryvaliddate");
                Date invalidDate = entry.getDate("entryinvaliddate");
                // The date check runs for every row, even one with a number error. A missing date
                // skips it, and equal dates pass because after is strict.
                if (validDate != null && invalidDate != null && validDate.after(invalidDate)) {
                    addErrorMessage(extData, String.format(ResManager.loadKDString("工序分录第%s行的生效日期晚于失效日期。",
                            "ProcessRouteValidator_3", "bd-mpdm-opplugin"), i + 1));
                }
            }
        }
    }
}
