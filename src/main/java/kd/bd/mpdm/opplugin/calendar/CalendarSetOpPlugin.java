/*
 * Prepares and validates capacity calendar settings on save and submit. The plugin loads the
 * fields its steps read and registers CalendarSetValidatorPlugin. Inside the transaction it fills
 * an empty number or name from the object type and the org, workshop or work center. It also sorts
 * each entry's date rows and renumbers them. After the transaction it asks CalendarServiceImpl to
 * sync the calendar for every setting that has an id.
 */
package kd.bd.mpdm.opplugin.calendar;

import kd.bd.mpdm.common.calendar.CalendarDateCollComparatorImpl;
import kd.bd.mpdm.common.calendar.impl.CalendarServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 产能日历设置-保存、提交时准备数据，并校验产能日历设置信息
 */
public class CalendarSetOpPlugin extends AbstractOpBizRuleAction {
	
	private static final Log log = LogFactory.getLog(CalendarSetOpPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Only the listed fields are loaded into the data entities, so genString and the date
		// sorting depend on org, workshop and workcenter number/name and on the entry and
		// date-entry fields being here.
		e.getFieldKeys().add("id"); 
		e.getFieldKeys().add("number"); 
		e.getFieldKeys().add("objecttype"); 
		e.getFieldKeys().add("org"); 
		e.getFieldKeys().add("org.number");
		e.getFieldKeys().add("org.name");
		e.getFieldKeys().add("enable");
		e.getFieldKeys().add("status");
		e.getFieldKeys().add("name");
		e.getFieldKeys().add("workcenter");
		e.getFieldKeys().add("workcenter_id");
		e.getFieldKeys().add("workcenter.number");
		e.getFieldKeys().add("workcenter.name");
		e.getFieldKeys().add("workshop");
		e.getFieldKeys().add("workshop_id");
		e.getFieldKeys().add("workshop.number");
		e.getFieldKeys().add("workshop.name");
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("entryentity.seq");
		e.getFieldKeys().add("entryentity.calendar");
		e.getFieldKeys().add("entryentity.iseffectplan");
		e.getFieldKeys().add("entryentity.iseffectproduct");
		e.getFieldKeys().add("entryentity.iseffectproject");
		e.getFieldKeys().add("dateentry");
		e.getFieldKeys().add("dateentry.seq");
		e.getFieldKeys().add("dateentry.workdate");
		e.getFieldKeys().add("dateentry.datetype");
		e.getFieldKeys().add("dateentry.entrycalendar");
		e.getFieldKeys().add("dateentry.entrymodifydate");
		e.getFieldKeys().add("dateentry.entrymodifyer");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The validator runs before beginOperationTransaction, so the data it checks has not yet
		// had its number, name or date order filled in.
		e.getValidators().add(new CalendarSetValidatorPlugin());
	}
	
	/**
	 * 是否生成编号
	 * @param atype
	 * @return
	 */
	private boolean isNumber(String atype) {
		// Any atype other than "number" makes genString read the name field.
		return "number".equals(atype);
	}
	
	/**
	 * 编号、名称采取三种格式：
	 * 1：objecttype + _ + org : A_基本单元
	 * 2：objecttype + _ + workshop : B_车间
	 * 3：objecttype + _ + workcenter : C_工作中心
	 */
	private String genString(DynamicObject data, String atype) {
		String objectType = data.getString("objecttype");
		
		StringBuilder sb = new StringBuilder();
		sb.append(objectType).append("_");
		
		// Any objecttype other than "A" or "B" takes the work center branch; for example
		// objecttype "B" with workshop number "WS01" gives "B_WS01".
		if("A".equals(objectType)) {
			sb.append(data.getDynamicObject("org").getString(isNumber(atype) ? "number" : "name"));
		}else if("B".equals(objectType)) {
			sb.append(data.getDynamicObject("workshop").getString(isNumber(atype) ? "number" : "name"));
		}else {
			sb.append(data.getDynamicObject("workcenter").getString(isNumber(atype) ? "number" : "name"));
		}
		
		return sb.toString();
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
		
		for(DynamicObject data : billDataEntities) {
			// Other operation keys pass through without changes.
			if("save".equals(operateKey) ||
					"submit".equals(operateKey)) {
				
				String number = data.getString("number");
				String name = data.getString("name");
				// Values the user already entered are kept; only empty ones are generated.
				if(StringUtils.isEmpty(number))
					data.set("number", genString(data, "number"));
				
				if(StringUtils.isEmpty(name))
					data.set("name", genString(data, "name"));
				
				// 日期分录排序
				DynamicObjectCollection coll = data.getDynamicObjectCollection("entryentity");
				for(DynamicObject entry : coll) {
					DynamicObjectCollection dtColl = entry.getDynamicObjectCollection("dateentry");
					// Collections with fewer than two rows are already in order, so they keep
					// their existing seq values.
					if(dtColl != null && dtColl.size() > 1) {
						dtColl.sort(new CalendarDateCollComparatorImpl());
						
						// 重新生成序号
						for(int i= 0; i < dtColl.size(); i++) {
							dtColl.get(i).set("seq", i+1);
						}
					}
				}
			}
		}
	}

	/**
	 * 
	 * 调度产能日历构建
	 * 	
	 * @param e
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		
		String operateKey = e.getOperationKey();
		DynamicObject[] billDataEntities = e.getDataEntities();
		
		
		for(DynamicObject data : billDataEntities) {
			
			if("save".equals(operateKey) || "submit".equals(operateKey)) {
				Long setId = data.getLong("id");
				// A setting whose id is still 0 is skipped; otherwise the sync gets 0 as its first
				// argument and a tag such as "setting_save" or "setting_submit".
				if(setId != null && !setId.equals(0L)) {
					CalendarServiceImpl.getInstance().syncCalendar(0L, setId, "setting_" + operateKey);
				}
			}
		}

	}

}
