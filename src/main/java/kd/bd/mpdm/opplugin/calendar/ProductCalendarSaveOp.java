/*
 * Keeps a capacity calendar's date range and its schedule in step with the calendar's state. On
 * save and submit, startdate and enddate are derived from the year/month fields. At the end of the
 * transaction for submit, unsubmit, enable or disable, one compensating distributed transaction is
 * started per calendar to sync its data through CalendarSyncCalendarImpl.
 */
package kd.bd.mpdm.opplugin.calendar;

import java.util.ArrayList;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;

/**
 * 产能日历-保存、提交时计算起止日期；提交、反提交、启用、禁用时同步日历
 */
public class ProductCalendarSaveOp extends AbstractOpBizRuleAction {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("expiringyearfrom");
		e.getFieldKeys().add("expiringmonthfrom");
		e.getFieldKeys().add("expiringyearto");
		e.getFieldKeys().add("expiringmonthto");
		e.getFieldKeys().add("startdate");
		e.getFieldKeys().add("enddate");
		e.getFieldKeys().add("createorg");
	}

	/**
	 * 封装数据
	 * 
	 * @param e 操作开始前事件参数
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		String operateKey = e.getOperationKey();
		DynamicObject[] billDataEntities = e.getDataEntities();

		for (DynamicObject data : billDataEntities) {
			if ("save".equals(operateKey) || "submit".equals(operateKey)) {
				// startdate comes from the first day of the from year/month through getMinMaxDate
				// with true, and enddate from the last day of the to year/month with false, so a
				// range from year Y month 3 to year Y month 5 spans the whole of those three
				// months.
				data.set("startdate", DateUtils.getMinMaxDate(
						DateUtils.getFirstDayOfMonth(data.getInt("expiringyearfrom"), data.getInt("expiringmonthfrom")),
						true));
				data.set("enddate", DateUtils.getMinMaxDate(
						DateUtils.getLastDayOfMonth(data.getInt("expiringyearto"), data.getInt("expiringmonthto")),
						false));
			}
		}
	}

	/**
	 * 
	 * 产能日历排班数据处理
	 * 
	 * @param e
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		String operateKey = e.getOperationKey();
		DynamicObject[] billDataEntities = e.getDataEntities();
		for (DynamicObject data : billDataEntities) {
			// Save only recomputes dates here; syncing happens solely for these four operations.
			if ("submit".equals(operateKey) || "unsubmit".equals(operateKey)
					|| "enable".equals(operateKey) || "disable".equals(operateKey)) {
				CommonParam commonParam = new CommonParam();
				// The primary key is cast to Long, so this relies on the calendar entity using a
				// long key; calendarSetId is passed as 0.
				commonParam.put("calendarId", (Long) data.getPkValue());
				commonParam.put("calendarSetId", 0L);
				commonParam.put("opKey", "calendar_op_" + operateKey);

				// 执行补偿事务变更数据
				String calEntityName = billEntityType.getName();
				// The business id joins the entity name and primary key, e.g. "<entity>#123",
				// giving each calendar its own transaction id.
				String bizId = calEntityName + "#" + data.getPkValue();
				// Called once per calendar inside the loop; the list passed is empty, created with
				// capacity for the batch size, and the calendar data travels in commonParam.
				KDTXUtils.executeEC("mpdm_calendar", "mpdm_calendar_sync_calendar", "bd", "mpdm", "scm",
						"kd.bd.mpdm.mservice.dtx.CalendarSyncCalendarImpl", calEntityName,
						new ArrayList<>(billDataEntities.length), commonParam, bizId, true);
			}
		}

	}
}
