/*
 * Runs the save and submit operations for production calendar settings and calendars against the
 * host store and checks what they write. The sync service is stubbed before each test. The tests
 * read its recorded calls to check the parameters each operation passes to it. Settings are built
 * unsaved, while the workshops and calendars they point at are saved first so that they have keys.
 */
package kd.bd.mpdm.opplugin.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class CalendarOpsTest {
    private static final String SET = "mpdm_calendarset";

    @BeforeEach
    void reset() {
        Host.reset();
        // The stub returns null, so the operations' sync calls are only recorded.
        Host.service("mpdm_calendar.mpdm_calendar_sync_calendar", a -> null);
    }

    private static DynamicObject ref(String entity, String number, String name) {
        DynamicObject o = Store.newObject(entity);
        o.set("number", number);
        o.set("name", name);
        Store.save(o);
        return o;
    }

    private static DynamicObject setting(String type, DynamicObject workshop) {
        DynamicObject set = Store.newObject(SET);
        set.set("objecttype", type);
        set.set("workshop", workshop);
        return set;
    }

    private static String date(Object d) {
        // Millisecond precision shows whether an end time falls on the last millisecond of a day.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(d);
    }

    @Test
    void savingASettingNamesItSortsItsDatesAndSchedulesTheSync() {
        Host.register(SET, "save", CalendarSetOpPlugin.class);
        // The setting's number and name are built from the object type and the workshop, giving
        // B_WS01 and B_ followed by the workshop name.
        DynamicObject set = setting("B", ref("mpdm_workshop", "WS01", "一车间"));
        DynamicObject row = set.getDynamicObjectCollection("entryentity").addNew();
        row.set("calendar", ref("mpdm_productcalendar", "CAL", "CAL"));
        // Dates are entered out of order so the test can show that saving sorts them ascending and
        // renumbers seq from 1.
        row.getDynamicObjectCollection("dateentry").addNew().set("workdate", "2026-03-05");
        row.getDynamicObjectCollection("dateentry").addNew().set("workdate", "2026-03-01");

        OperationResult result = OperationServiceHelper.executeOperate("save", SET, new DynamicObject[]{set}, OperateOption.create());

        assertTrue(result.isSuccess());
        DynamicObject saved = Store.load(SET, set.getPkValue());
        assertEquals("B_WS01", saved.getString("number"));
        assertEquals("B_一车间", saved.getString("name"));
        DynamicObjectCollection dates = saved.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("dateentry");
        assertEquals("2026-03-01", new SimpleDateFormat("yyyy-MM-dd").format(dates.get(0).getDate("workdate")));
        assertEquals(1, dates.get(0).getInt("seq"));
        List<Object[]> calls = Host.calls();
        // The first recorded call's second element holds the argument array. Its index 2 is the
        // CommonParam that carries the setting id and the op key setting_save.
        CommonParam param = (CommonParam) ((Object[]) calls.get(0)[1])[2];
        assertEquals(set.getPkValue(), param.get("calendarSetId"));
        assertEquals("setting_save", param.get("opKey"));
    }

    @Test
    void theSettingValidatorRejectsAMissingObjectADuplicateAndTwoEffectivePlanCalendars() {
        Host.register(SET, "save", CalendarSetOpPlugin.class);
        DynamicObject workshop = ref("mpdm_workshop", "WS01", "一车间");
        // A type B setting for workshop WS01 is already stored, so saving another type B setting
        // for it counts as a duplicate.
        Store.save(setting("B", workshop));
        DynamicObject duplicate = setting("B", workshop);
        DynamicObject noObject = setting("C", null);
        DynamicObject twoPlans = setting("B", ref("mpdm_workshop", "WS02", "二车间"));
        for (int i = 0; i < 2; i++) {
            DynamicObject row = twoPlans.getDynamicObjectCollection("entryentity").addNew();
            row.set("calendar", ref("mpdm_productcalendar", "CAL" + i, "CAL"));
            row.set("iseffectplan", true);
        }

        // The three bad settings are saved in one call. Errors come back one per bill, in input
        // order: the duplicate, type C without a work center, and two rows flagged as the
        // effective plan. None of the three is saved.
        OperationResult result = OperationServiceHelper.executeOperate("save", SET,
                new DynamicObject[]{duplicate, noObject, twoPlans}, OperateOption.create());

        assertFalse(result.isSuccess());
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals("该对象已存在产能日历设置。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("对象类型为C时，workcenter不能为空。", result.getAllErrorOrValidateInfo().get(1).getMessage());
        assertEquals("只能有一行日历的iseffectplan为是。", result.getAllErrorOrValidateInfo().get(2).getMessage());
    }

    @Test
    void submittingACalendarCoversWholeMonthsAndSendsTheSyncBranch() {
        Host.register("mpdm_productcalendar", "submit", ProductCalendarSaveOp.class);
        DynamicObject cal = Store.newObject("mpdm_productcalendar");
        // The from and to fields both name February of a leap year, so the range must run from
        // midnight on the first to the last millisecond of the 29th.
        cal.set("expiringyearfrom", 2024);
        cal.set("expiringmonthfrom", 2);
        cal.set("expiringyearto", 2024);
        cal.set("expiringmonthto", 2);
        Store.save(cal);

        // Submit is given only the primary key of the saved calendar.
        OperationServiceHelper.executeOperate("submit", "mpdm_productcalendar", new Object[]{cal.getPkValue()}, OperateOption.create());

        DynamicObject saved = Store.load("mpdm_productcalendar", cal.getPkValue());
        assertEquals("2024-02-01 00:00:00.000", date(saved.getDate("startdate")));
        assertEquals("2024-02-29 23:59:59.999", date(saved.getDate("enddate")));
        Object[] args = (Object[]) Host.calls().get(0)[1];
        // The sync call's fourth argument is the entity number and the key joined by #. Its op key
        // differs from the one the setting save sends.
        assertEquals("mpdm_productcalendar#" + cal.getPkValue(), args[3]);
        assertEquals("calendar_op_submit", ((CommonParam) args[2]).get("opKey"));
    }
}
