/*
 * Records how long a bill operation took and how many rows it handled, as a row in the
 * mpdm_calconsum_log entity, but only when the mmcconfig parameter consum_enable is "true". The
 * start time is captured when properties are prepared, and the operation key just before the
 * transaction. After the transaction, a per-entity row-count summary is built into opdesc. When
 * the result is returned, opdesc, the user, the trace id and the elapsed milliseconds are saved in
 * a transaction of their own. The fields carry state between these callbacks, so the log is only
 * complete if all of them run on the same instance.
 */
package kd.bd.mpdm.opplugin.calcconsum;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalcConsumStaticServiceOp extends AbstractOpBizRuleAction {
	/**
	 * Set in onPreparePropertys, with onAddValidators as a fallback when that event did not set
	 * it; it is the start point for both opdate and cost.
	 */
	private Date startTime;
	private Date endTime;
	private String opKey;
	private String opdesc = "";
	/**
	 * Filled only in afterExecuteOperationTransaction; while it stays "" the log save in
	 * onReturnOperation is skipped.
	 */
	private String consumEnable = "";
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		this.startTime=new Date();
	}
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		opKey=e.getOperationKey();
		super.beforeExecuteOperationTransaction(e);
	}
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		if(this.startTime==null) {
			this.startTime=new Date();
		}
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		consumEnable = ManuSysParameterUtil.getParamCacheVal("mmcconfig",
				"consum_enable", "false");
		// The cached value defaults to "false", so a missing parameter disables all counting and
		// logging.
		if (!StringUtils.equalsIgnoreCase(consumEnable, "true")) {
			return;
		}
		String entitynumber="";
		// Stays empty when billEntityType is null, so only the bill count under the key "" is
		// recorded.
		Map<String,EntityType>  mapEntrys = new HashMap<String,EntityType>(16);
		if(billEntityType!=null) {
			entitynumber=billEntityType.getName();
			MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entitynumber);
			mapEntrys =mainEntityType.getAllEntities();
		}
		// Insertion order fixes the output order: the bill entity comes first with the number of
		// bills, then each entry in the order it is first counted.
		Map<String,Integer> consumMap =new LinkedHashMap<String,Integer>();
		consumMap.put(entitynumber, e.getDataEntities().length);
		for(DynamicObject dync:e.getDataEntities()) {
			for(Map.Entry<String,EntityType> entry:mapEntrys.entrySet()) {
				String ctlkey = entry.getKey();
				EntityType entityType =entry.getValue();
				// The main entity is already counted as the number of bills, so its own rows are
				// not added again.
				if(StringUtils.equalsIgnoreCase(ctlkey, entitynumber)) {
					continue;
				}
				entityType.getProperties();
				int consumCount =0;
				if(consumMap.containsKey(ctlkey)) {
					consumCount = consumMap.get(ctlkey);
				}
				boolean isCounted= false;
				// A subentry counts the rows of its collection inside every row of its parent
				// entry; the first parent row lacking the subentry property stops counting for
				// that bill.
				if(entityType instanceof SubEntryType) {
					if(((SubEntryType) entityType).getParent() instanceof EntryType) {
						isCounted =true;
						EntryType entryType =(EntryType) ((SubEntryType) entityType).getParent();
						if(dync.getDynamicObjectType().getProperty(entryType.getName())==null) {
							continue;
						}
						DynamicObjectCollection rows =dync.getDynamicObjectCollection(entryType.getName());
						for(DynamicObject row:rows) {
							if(row.getDynamicObjectType().getProperty(ctlkey)==null) {
								break;
							}
							DynamicObjectCollection subrows =row.getDynamicObjectCollection(ctlkey);
							consumCount+=subrows.size();
						}
					}
				}else if(entityType instanceof EntryType&&!(entityType instanceof LinkEntryType)) {
					if(entityType.getParent() instanceof EntityType) {
						EntityType parentType =(EntityType) entityType.getParent();
						if(!StringUtils.equalsIgnoreCase(parentType.getName(), entitynumber)) {
							continue;
						}
					}
					isCounted = true;
					// isCounted is already set, so an entry absent from the loaded data is still
					// recorded with its running count, which is 0 if no earlier bill had it.
					if(dync.getDynamicObjectType().getProperty(ctlkey)==null) {
						continue;
					}
					DynamicObjectCollection rows =dync.getDynamicObjectCollection(ctlkey);
					consumCount+=rows.size();
				}
				// Counts add up across all bills because consumCount starts from the stored value.
				if(isCounted) {
					consumMap.put(ctlkey, consumCount);
				}
			}
		}
		// For example, 2 bills of entity X with 3 and 1 rows in entry E give "X =2,E =4,", and the
		// trailing comma is cut to form "rows=[X =2,E =4]".
		StringBuilder sbStr=new StringBuilder();
		for(Map.Entry<String,Integer> consumEntry:consumMap.entrySet()) {
			sbStr.append(String.format("%1$s =%2$s,",consumEntry.getKey(),consumEntry.getValue()));
		}
		if(sbStr.length()>0)
			opdesc=String.format("rows=[%s]", sbStr.substring(0,sbStr.length()-1));
	}
	
	@Override
	public void onReturnOperation(ReturnOperationArgs e) {
		super.onReturnOperation(e);
		endTime=new Date();
		// Nothing is logged when the switch was not read as "true" in
		// afterExecuteOperationTransaction.
		if(startTime==null||endTime==null
				||(!StringUtils.equalsIgnoreCase(consumEnable, "true"))) {
			return;
		}
		String traceid = RequestContext.get().getTraceId();
		DynamicObject logDync =BusinessDataServiceHelper.newDynamicObject("mpdm_calconsum_log");
		long userId =RequestContext.get().getCurrUserId();
		DynamicObject userObj =BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
		String entitynumber="";
		if(billEntityType!=null) {
			entitynumber=billEntityType.getName();
		}
		logDync.set("traceid", traceid);
		logDync.set("username", userObj.getString("name"));
		// An optional opnamefix variable on the operation is prefixed in brackets, so opnamefix
		// "batch" with opKey "save" gives "[batch]save".
		String opnamefix =getOption().getVariableValue("opnamefix","");
		String opname ="";
		if(StringUtils.isNotEmpty(opnamefix)) {
			opname=String.format("[%s]", opnamefix);
		}
		opname+=opKey;
		logDync.set("opname",opname);
		logDync.set("opdesc", opdesc);
		logDync.set("opdate", this.startTime);
		logDync.set("entitynumber", entitynumber);
		// Milliseconds from property preparation to the return of the operation, so validation and
		// the transaction are included.
		long cost =endTime.getTime()-this.startTime.getTime();
		logDync.set("cost", cost);
	 
		// A new transaction keeps the log save separate from the operation's own transaction; a
		// failed save marks only this one for rollback and rethrows.
		try (TXHandle h = TX.requiresNew("save_calconsum_log")) {
			try {
				SaveServiceHelper.save(new DynamicObject[] {logDync});
			} catch (Exception ex) {
				h.markRollback();
				throw ex;
			}
		}
	}
}
