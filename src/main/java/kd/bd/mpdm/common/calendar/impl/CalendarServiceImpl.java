/*
 * Hands capacity calendar changes to the calendar sync branch of a distributed transaction through
 * KDTXUtils, passing both ids and the operation key as parameters. One shared instance is used,
 * and it holds no state.
 */
package kd.bd.mpdm.common.calendar.impl;

import java.util.ArrayList;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.kdtx.common.CommonParam;

/**
 * 产能日历服务：把产能日历或产能日历设置的变化交给日历同步分支（与产能日历操作同一个补偿事务分支），
 * 由其重建排班。calendarId 为 0 表示由设置驱动，calendarSetId 为 0 表示由日历驱动。
 */
public class CalendarServiceImpl {

    /**
     * The eagerly created singleton is the only instance, because the constructor is private.
     */
    private static final CalendarServiceImpl INSTANCE = new CalendarServiceImpl();

    private CalendarServiceImpl() {
    }

    public static CalendarServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 同步日历：在调用方事务提交后执行，失败记录在 "产能日历设置实体#设置id"（或日历）下。
     */
    public void syncCalendar(Long calendarId, Long calendarSetId, String opKey) {
        CommonParam commonParam = new CommonParam();
        commonParam.put("calendarId", calendarId);
        commonParam.put("calendarSetId", calendarSetId);
        commonParam.put("opKey", opKey);
        // A non-null, non-zero setting id takes priority and selects the setting entity. Otherwise
        // the calendar entity and id are used.
        String entityName = calendarSetId != null && calendarSetId != 0L ? "mpdm_calendarset" : "mpdm_productcalendar";
        Long id = calendarSetId != null && calendarSetId != 0L ? calendarSetId : calendarId;
        // The record key is the entity plus "#" plus the id. Example: setting 55 gives
        // "mpdm_calendarset#55", and calendar 9 alone gives "mpdm_productcalendar#9".
        KDTXUtils.executeEC("mpdm_calendar", "mpdm_calendar_sync_calendar", "bd", "mpdm", "scm",
                "kd.bd.mpdm.mservice.dtx.CalendarSyncCalendarImpl", entityName, new ArrayList<>(1), commonParam,
                entityName + "#" + id, false);
    }
}
