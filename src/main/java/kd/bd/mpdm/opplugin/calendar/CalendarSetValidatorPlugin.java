/*
 * Validates capacity calendar settings: each bill needs the object field that matches its
 * objecttype, no other stored setting may point at the same object, and each calendar row is
 * checked for a calendar, for repeated dates and for how many rows set each effect flag. validate
 * resolves the field through objectField, queries the same entity for another setting, then passes
 * the rows to validateEntries. A bill missing its object gets one message and skips the other
 * checks.
 */
package kd.bd.mpdm.opplugin.calendar;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 产能日历设置校验：
 * 1. 对象类型 A/B/其他 分别要求组织、车间、工作中心有值（编号、名称由它们生成）；
 * 2. 同一对象只能有一个产能日历设置；
 * 3. 每行日历必填，计划、生产、项目各自最多只有一行生效；
 * 4. 同一日历行的日期不能重复。
 */
public class CalendarSetValidatorPlugin extends AbstractValidator {

    private static final String[] EFFECT_FIELDS = {"iseffectplan", "iseffectproduct", "iseffectproject"};

    @Override
    public void validate() {
        for (ExtendedDataEntity extData : getDataEntities()) {
            DynamicObject data = extData.getDataEntity();
            // objecttype A checks org, B checks workshop, and any other value, null included,
            // checks workcenter.
            String objectField = objectField(data.getString("objecttype"));
            DynamicObject object = data.getDynamicObject(objectField);
            if (object == null) {
                // The message names the field key, such as workcenter, rather than a display name.
                addErrorMessage(extData, String.format(ResManager.loadKDString("对象类型为%1$s时，%2$s不能为空。",
                        "CalendarSetValidatorPlugin_0", "bd-mpdm-opplugin"), data.getString("objecttype"), objectField));
                continue;
            }
            QFilter filter = new QFilter("objecttype", "=", data.getString("objecttype"))
                    .and(objectField, "=", object.getPkValue());
            // A stored bill excludes its own id so that re-saving it does not find itself; a bill
            // without an id is checked against every row.
            if (data.getPkValue() != null) {
                filter.and("id", "!=", data.getPkValue());
            }
            if (QueryServiceHelper.exists(getEntityKey(), filter.toArray())) {
                addErrorMessage(extData, ResManager.loadKDString("该对象已存在产能日历设置。",
                        "CalendarSetValidatorPlugin_1", "bd-mpdm-opplugin"));
            }
            validateEntries(extData, data.getDynamicObjectCollection("entryentity"));
        }
    }

    private void validateEntries(ExtendedDataEntity extData, DynamicObjectCollection entries) {
        // One counter per flag, indexed like EFFECT_FIELDS; for example, two rows with
        // iseffectplan true leave effects[0] at 2 and give one error after the loop.
        int[] effects = new int[EFFECT_FIELDS.length];
        for (DynamicObject entry : entries) {
            if (entry.getDynamicObject("calendar") == null) {
                addErrorMessage(extData, String.format(ResManager.loadKDString("第%s行的日历不能为空。",
                        "CalendarSetValidatorPlugin_2", "bd-mpdm-opplugin"), entry.getInt("seq")));
            }
            for (int i = 0; i < EFFECT_FIELDS.length; i++) {
                if (entry.getBoolean(EFFECT_FIELDS[i])) {
                    effects[i]++;
                }
            }
            Set<Date> dates = new HashSet<>();
            for (DynamicObject dateRow : entry.getDynamicObjectCollection("dateentry")) {
                Date workdate = dateRow.getDate("workdate");
                // Set.add returns false on a repeat, so a date seen three times in one row gives
                // two messages; Date equality is to the millisecond and null dates are ignored.
                // The set is per calendar row, so the same date on two rows is allowed.
                if (workdate != null && !dates.add(workdate)) {
                    // %2$tF prints the date as year-month-day.
                    addErrorMessage(extData, String.format(ResManager.loadKDString("第%1$s行的日期%2$tF重复。",
                            "CalendarSetValidatorPlugin_3", "bd-mpdm-opplugin"), entry.getInt("seq"), workdate));
                }
            }
        }
        // Counts are checked only after all rows, so each flag gives at most one message per bill.
        for (int i = 0; i < EFFECT_FIELDS.length; i++) {
            if (effects[i] > 1) {
                addErrorMessage(extData, String.format(ResManager.loadKDString("只能有一行日历的%s为是。",
                        "CalendarSetValidatorPlugin_4", "bd-mpdm-opplugin"), EFFECT_FIELDS[i]));
            }
        }
    }

    /** genString 的取值对象：A 组织，B 车间，其他工作中心。 */
    private static String objectField(String objectType) {
        if ("A".equals(objectType)) {
            return "org";
        }
        return "B".equals(objectType) ? "workshop" : "workcenter";
    }
}
