/*
 * After an order audit, marks each order's tree entries as plan-confirmed, then auto-submits and
 * audits the component-list bills linked to those entries, then the process-plan bills. Orders
 * with any failed entry are dropped from the operation's data entities. Component lists whose
 * process plan failed are unaudited again. The surviving orders are registered for a distributed
 * audit-transmit transaction when the transaction ends. The perfMetricKey field carries the metric
 * key from the metric begin in beforeExecuteOperationTransaction to the metric end in
 * afterExecuteOperationTransaction.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.CostRelateHelper;
import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bd.mpdm.common.metrics.BillOperPerfMetricsHelper;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.map.HashedMap;

/**
 * 工单的审核后事件的opplugin
 */
public class OrderAuditAfterExeOp extends AbstractOperationServicePlugIn {

	//插件日志对象
	private static final Log logger = LogFactory.getLog(OrderAuditAfterExeOp.class);

	// 性能埋点key
	private String perfMetricKey;

	/**
	 * Loads the extra order and entry fields read below: bill number and org for messages and
	 * dates, transaction type for the auto-audit switches, plan fields to stamp, and the
	 * initial-bill flag.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("transactiontype");
		e.getFieldKeys().add("planstatus");
		e.getFieldKeys().add("plansuretime");
		e.getFieldKeys().add("isinitbill");
		e.getFieldKeys().add("treeentryentity.seq");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// Builds a key of the form entityName_operationKey_cost, for example name_audit_cost; the
		// same key must reach BillOperPerfMetricsHelper.end later, so it is kept in a field.
		perfMetricKey = billEntityType.getName() + "_" + e.getOperationKey() + "_cost";
		BillOperPerfMetricsHelper.begin(perfMetricKey, billEntityType.getName(), e.getOperationKey());
		// Orders are keyed by primary key, and the whole batch is processed even before any
		// component list is audited.
		Map<Object, DynamicObject> orders = loadMtfOrders(e.getDataEntities());
		Set<Object> transactionTypeIds = new HashSet<>(16);
		// A single timestamp is shared by every entry in the batch, so all regular orders get the
		// same plan-confirm time.
		Date date  = new Date();
		//查询账套开账日期之后第一个日期
		Map<Long, Date> orgId_earliestBeginDate = getCostDateMap(orders);
		for (DynamicObject order : orders.values()) {
			if(order.getDynamicObject("transactiontype") != null){
				transactionTypeIds.add(order.getDynamicObject("transactiontype").getPkValue());
			}
			DynamicObjectCollection entryCol =  order.getDynamicObjectCollection("treeentryentity");
			// containsProperty guards against entity types that do not carry the initial-bill
			// field; such orders are treated as regular orders.
			boolean isinitbill = order.containsProperty("isinitbill") && order.getBoolean("isinitbill");

			for(int j=0; j<entryCol.size();j++ ){
				DynamicObject entry = entryCol.get(j);
				entry.set("planstatus", ManuBillPlanStatusEnum.PLANSURE.getValue());
				entry.set("plansuretime", date);
				//如果是期初工单，那么计划确认时间等于账套开账日期之后第一个日期
				if (isinitbill) {
					Long orgID = MpdmDyObjUtils.getDyObjId(order.get("org"));
					Date earliestBeginDate = orgId_earliestBeginDate.get(orgID);
					if (earliestBeginDate != null) {
						entry.set("plansuretime", earliestBeginDate);
					}
				}
			}
		}
		// Full transaction-type records, used by auditStock and audittechnis when the type loaded
		// on the order lacks the switch field they need.
		Map<Object,DynamicObject> transactionTypeMap = TransactionTypeQueryHelper.getDataCacheBySet(transactionTypeIds);
		//自动提交审核组件清单，失败的工单不再继续审核
		List<DynamicObject> successObjs = new ArrayList<>();
		long auditStockBegin = System.currentTimeMillis();
		// auditStock fills successObjs with the orders whose component lists all passed, and adds
		// row-level errors for the rest.
		auditStock(orders, successObjs, transactionTypeMap);
		long auditStockEnd = System.currentTimeMillis();
		logger.info("auditStock cost time:"+(auditStockEnd-auditStockBegin));
		//自动提交审核工序计划，失败的工单不再继续审核
		if(successObjs.size()>0){
			// Rebuilds the keyed map from only the passing orders, so process plans are audited
			// only for orders whose component lists succeeded.
			Map<Object, DynamicObject> stockPassedOrders = loadMtfOrders(successObjs.toArray(new DynamicObject[0]));
			List<DynamicObject> success = new ArrayList<>();
			// The returned map is keyed by order entry id; its values are the error texts of the
			// process-plan bills that failed.
			Map<Object, String> failTechnisEntryIds = audittechnis(stockPassedOrders,success,transactionTypeMap);
			//工序计划审核失败的分录，反审核其已审核的组件清单
			if(MapUtils.isNotEmpty(failTechnisEntryIds)){
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("ishasright", "true");
				operateOption.setVariableValue("ignorewarn", "true");
				operateOption.setVariableValue("ignoreinteraction", "true");
				operateOption.setVariableValue("orderBillType", "pom_mftorder");
				operateOption.setVariableValue("stockBillType", "pom_mftstock");
				// Only the map's keys (component-list bill ids) are used, to unaudit the component
				// lists already audited for entries whose process plan failed.
				Map<Object, Object> unauditMap = buildUnauditData(failTechnisEntryIds.keySet(),transactionTypeMap);
				String stockname = getOption().getVariableValue("manustock");
				OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", stockname, unauditMap.keySet().toArray(), operateOption);
				// Unaudit errors are added to this operation's result, so they show up next to the
				// audit errors.
				this.getOperationResult().getAllErrorInfo().addAll(unauditResult.getAllErrorOrValidateInfo());
			}
			// Replacing the data entities means later stages, including endOperationTransaction,
			// see only orders that passed both steps.
			e.setDataEntities(success.toArray(new DynamicObject[success.size()]));
		} else {
			e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// Runs with the entities left after beforeExecuteOperationTransaction filtered the batch.
		registerAuditTransmit(billEntityType.getName(), e.getDataEntities());
	}

	/**
	 * 注册审核传递的分布式事务
	 */
	private void registerAuditTransmit(String entityName, DynamicObject[] orders) {
		// ids and billnos are built from the same array, so their positions line up.
		List<Long> ids = Arrays.stream(orders).map(k -> k.getLong("id")).collect(Collectors.toList());
		List<String> billnos = Arrays.stream(orders).map(k -> k.getString("billno")).collect(Collectors.toList());
		CommonParam commonParam = new CommonParam();
		commonParam.put("ids", ids);
		commonParam.put("entityName", entityName);
		// Business id is a comma list of entity#id pairs; for entity name E and ids 7 and 9 it
		// becomes "E#7,E#9".
		StringBuilder bizIdBuilder = new StringBuilder();
		for (Long id : ids) {
			if (bizIdBuilder.length() > 0) {
				bizIdBuilder.append(",");
			}
			bizIdBuilder.append(entityName).append("#").append(id);
		}
		KDTXUtils.executeEC("pom_mftorder", "auditTransmit", "mmc", "pom", "scm",
				"kd.mmc.pom.mservice.dtx.AuditTransmitServiceImpl", entityName, billnos, commonParam,
				bizIdBuilder.toString(), false);
	}

	/**
	 * Returns an empty map for null or empty input; if two entities share a primary key, the later
	 * one replaces the earlier.
	 */
	private Map<Object, DynamicObject> loadMtfOrders(DynamicObject[] dataEntities) {
		if (dataEntities == null || dataEntities.length == 0) return new HashedMap(0);
		Map<Object, DynamicObject> orders = new HashedMap(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			orders.put(dataEntity.getPkValue(), dataEntity);
		}
		return orders;
	}

	/**
	 * Submits and audits the component-list bills of every entry of orders whose transaction type
	 * enables it, or of all orders when the isProdChange option is present. Each order whose
	 * entries all passed is appended to successObjs.
	 */
	private void auditStock(Map<Object, DynamicObject> orders, List<DynamicObject> successObjs,
			Map<Object, DynamicObject> transactionTypeMap) {
		Map<Object, Object> orderEntryIdtoBillIds = new HashedMap(orders.size());
		for (DynamicObject order : orders.values()) {
			DynamicObject transactiontype = order.getDynamicObject("transactiontype");
			// If the loaded transaction type lacks the isauditstock property, the full record from
			// transactionTypeMap is used instead.
			if(!transactiontype.getDataEntityType().getProperties().containsKey("isauditstock")){
				//如果没有isauditstock，就从transactionTypeMap再取一遍
				transactiontype = transactionTypeMap.get(transactiontype.getPkValue());
			}
			boolean isAuditStock = transactiontype.getBoolean("isauditstock");
			if (!isAuditStock && !getOption().containsVariable("isProdChange")) {
				continue;
			}
			DynamicObjectCollection entryCol =  order.getDynamicObjectCollection("treeentryentity");
			for (DynamicObject col : entryCol) {
				Object orderEntryId = col.getPkValue();
				orderEntryIdtoBillIds.put(orderEntryId, order.getPkValue());
			}
		}
		// No order needs component-list auditing, so every order passes unchanged.
		if (orderEntryIdtoBillIds.isEmpty()) {
			successObjs.addAll(orders.values());
			return;
		}
		Map<Object, Object> submitStockIdtoOrderEntryIds = new HashedMap(orders.size());
		Map<Object, Object> auditStockIdtoOrderEntryIds = new HashedMap(orders.size());
		Map<Object, String> failOrderEntryIds = new HashedMap(orders.size());
		Set<Object> auditStockId = new HashSet(orders.size());
		// The map is non-empty here because at least one entry was collected, so findFirst always
		// has a value.
		String orderName = orders.values().stream().findFirst().get().getDynamicObjectType().getName();
		String stockname = getOption().getVariableValue("manustock");
		// Component lists are found by the order entry ids gathered above, not by order id.
		QFilter stockqfilter = new QFilter("orderentryid", "in", orderEntryIdtoBillIds.keySet().toArray());
		try (DataSet ds = QueryServiceHelper.queryDataSet("OrdereAuditAfterExeOp.auditStock", stockname,
				"id,billstatus,orderentryid",new QFilter[]{stockqfilter}, "");) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Object stockId = row.get("id");
				Object orderEntryId = row.get("orderentryid");
				// Rows with status A must be submitted before they can be audited; rows with
				// status B go straight to the audit set. Other statuses are ignored and cannot
				// cause a failure.
				if ("A".equals(row.get("billstatus"))) {
					submitStockIdtoOrderEntryIds.put(stockId, orderEntryId);
					continue;
				} else if ("B".equals(row.get("billstatus"))) {
					auditStockIdtoOrderEntryIds.put(stockId, orderEntryId);
					auditStockId.add(stockId);
				}
			}
		}
		// No component list needs any action, so every order passes.
		if (submitStockIdtoOrderEntryIds.isEmpty() && auditStockIdtoOrderEntryIds.isEmpty()) {
			successObjs.addAll(orders.values());
			return;
		}
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("ignorewarn", "true");
		option.setVariableValue("ignoreinteraction", "true");
		option.setVariableValue("orderBillType", orderName);
		option.setVariableValue("stockBillType", stockname);

		// The same option object is reused for the audit call later, which then also carries
		// autoaudit and possibly isProdChange.
		if (!submitStockIdtoOrderEntryIds.isEmpty()) {
			long stockSubmitStart=System.currentTimeMillis();
			OperationResult submitResult = OperationServiceHelper.executeOperate("submit", stockname,
					submitStockIdtoOrderEntryIds.keySet().toArray(), option);
			addErrMsg(submitResult);
			long stockSubmitEnd=System.currentTimeMillis();
			logger.info("stock Submit cost time:"+(stockSubmitEnd-stockSubmitStart)+";IdsSize:"+submitStockIdtoOrderEntryIds.size());
			Set<Object> submitSuccessIds = new HashSet(submitResult.getSuccessPkIds());
			// When nothing was submitted, setFailMes records every submitted bill as failed;
			// otherwise the loop below does the same for the failures.
			if (submitSuccessIds.isEmpty()) {
				setFailMes(submitResult, submitStockIdtoOrderEntryIds, failOrderEntryIds);
			} else {
				// Successfully submitted bills join the audit set and the audit map, so an audit
				// failure can still be traced back to its entry.
				auditStockId.addAll(submitSuccessIds);
				for (Map.Entry<Object, Object> stockIdtoOrderEntryId : submitStockIdtoOrderEntryIds.entrySet()) {
					Object stockId = stockIdtoOrderEntryId.getKey();
					Object orderEntryId = stockIdtoOrderEntryId.getValue();
					if (!submitSuccessIds.contains(stockId)) {
						failOrderEntryIds.put(orderEntryId, getErrorBystockId(stockId, submitResult));
						continue;
					}
					auditStockIdtoOrderEntryIds.put(stockId, orderEntryId);
				}
			}
		}
		if (!auditStockId.isEmpty()) {
			// Marks the audit as automatic, and passes on isProdChange when the calling operation
			// carried it.
			option.setVariableValue("autoaudit", "1");
			if(getOption().containsVariable("isProdChange")){
				option.setVariableValue("isProdChange","true");
			}
			long stockAuditStart=System.currentTimeMillis();
			OperationResult auditResult = OperationServiceHelper.executeOperate("audit", stockname,
					auditStockId.toArray(), option);
			long stockAuditEnd=System.currentTimeMillis();
			logger.info("stock audit cost time:"+(stockAuditEnd-stockAuditStart)+";IdsSize:"+auditStockId.size());
			addErrMsg(auditResult);
			Set<Object> auditSuccessIds = new HashSet(auditResult.getSuccessPkIds());
			// Only bills in auditStockIdtoOrderEntryIds are checked; an entry fails when its bill
			// is missing from the audit's success ids.
			for (Map.Entry<Object, Object> stockIdtoOrderEntryId : auditStockIdtoOrderEntryIds.entrySet()) {
				Object stockId = stockIdtoOrderEntryId.getKey();
				Object orderEntryId = stockIdtoOrderEntryId.getValue();
				if (!auditSuccessIds.contains(stockId)) {
					failOrderEntryIds.put(orderEntryId, getErrorBystockId(stockId, auditResult));
				}
			}
		}

		// Errors are reported per entry with a 1-based row number; for example the second entry
		// gives i = 2, shown as row 2 with row index 1.
		if (!failOrderEntryIds.isEmpty()) {
			for (DynamicObject order : orders.values()) {
				boolean errBoolean = false;
				DynamicObjectCollection entryCol =  order.getDynamicObjectCollection("treeentryentity");
				for (int i = 1; i <= entryCol.size(); i++){
					Object orderEntryId = entryCol.get(i-1).getPkValue();
					String error = failOrderEntryIds.get(orderEntryId);
					if (error != null) {
						errBoolean = true;
						this.operationResult.addErrorInfo(buildErrMessage(order, error, i));
					}
				}
				if (!errBoolean) {
					successObjs.add(order);
				}
			}
		} else {
			successObjs.addAll(orders.values());
		}

	}

	/**
	 * Adds the operation's overall message as one error when it is non-empty; per-bill details are
	 * added separately by the callers.
	 */
	private void addErrMsg(OperationResult opResult) {
		String message=opResult.getMessage();
		if(StringUtils.isEmpty(message)) {
			return;
		}
		OperateErrorInfo errorInfo=new OperateErrorInfo();
		errorInfo.setMessage(message);
		errorInfo.setLevel(ErrorLevel.Error);
		this.getOperationResult().getAllErrorInfo().add(errorInfo);
	}

	/**
	 * i is the 1-based row number shown in the message, and rowIndex is its 0-based form for the
	 * error record.
	 */
	private OperateErrorInfo buildErrMessage(DynamicObject order, String err,int i) {
		Object pkId = order.getPkValue();
		int dataIndex = 0;
		int rowIndex = i-1;
		ErrorLevel errorLevel = ErrorLevel.Error;
		String msg = String.format(ResManager.loadKDString("工单（编号：%1$s）的第%2$s行分录，组件清单自动审核失败：%3$s",
				"OrderAuditAfterExeOp_0", "bd-mpdm-opplugin"), order.getString("billno"), i, err );
		return new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "OrderAuditAfterExeOp_auditStock_Fail",
				"order", msg, errorLevel);
	}

	/**
	 * Maps every submitted bill that is not in the success ids to its entry, with the error text
	 * found for that bill.
	 */
	private void setFailMes(OperationResult submitResult, Map<Object, Object> submitStockIdtoOrderEntryIds, Map<Object, String> failOrderEntryIds) {
		Set<Object> submitSuccessIds = new HashSet(submitResult.getSuccessPkIds());
		for (Map.Entry<Object, Object> stockIdtoOrderEntryId : submitStockIdtoOrderEntryIds.entrySet()) {
			Object stockId =stockIdtoOrderEntryId.getKey();
			Object orderEntryId = stockIdtoOrderEntryId.getValue();
			if (!submitSuccessIds.contains(stockId)){
				failOrderEntryIds.put(orderEntryId,getErrorBystockId(stockId, submitResult));
			}
		}
	}

	/**
	 * Ids are compared by their string form, so a numeric and a string key for the same bill still
	 * match. Returns the first matching message, or an empty string; an empty string is still
	 * non-null, so the entry still counts as failed.
	 */
	private String getErrorBystockId(Object stockId, OperationResult submitResult) {
		for (IOperateInfo errInfo : submitResult.getAllErrorOrValidateInfo()){
			if (errInfo.getPkValue().toString().equals(stockId.toString())) {
				return errInfo.getMessage();
			}
		}
		return "";
	}

	/**
	 * Works like auditStock but on process-plan bills found through their mftentryseq link to
	 * order entries, driven by isaudittechnis or isProdChange. Passing orders go into successObjs,
	 * and the failures are returned keyed by entry id.
	 */
	private Map<Object, String> audittechnis(Map<Object, DynamicObject> orders, List<DynamicObject> successObjs,
			Map<Object, DynamicObject> transactionTypeMap) {
		Set<Object> orderEntryIds = new HashSet(orders.size());
		Map<Object,String> failOrderEntryIds = new HashedMap(orders.size());
		for(DynamicObject order : orders.values()){
			DynamicObject transactiontype = order.getDynamicObject("transactiontype");
			// Same fallback as in auditStock: use the cached full transaction type when the loaded
			// one lacks isaudittechnis.
			if(!transactiontype.getDataEntityType().getProperties().containsKey("isaudittechnis")){
				transactiontype = transactionTypeMap.get(transactiontype.getPkValue());
			}
			boolean isaudittechnis = transactiontype.getBoolean("isaudittechnis");

			if (isaudittechnis || getOption().containsVariable("isProdChange")) {
				//生产技术计划
				DynamicObjectCollection entryCol =  order.getDynamicObjectCollection("treeentryentity");
				for (DynamicObject col : entryCol) {
					Object orderEntryId = col.getPkValue();
					orderEntryIds.add(orderEntryId);
				}
			}
		}
		// Returns an empty failure map, so the caller unaudits nothing.
		if(orderEntryIds.isEmpty()){
			successObjs.addAll(orders.values());
			return failOrderEntryIds;
		}
		QFilter technisqfilter = new QFilter("mftentryseq","in",orderEntryIds);

		Set<Object> submitIds = new HashSet<>();
		Set<Object> auditIds = new HashSet<>();
		String manuftechKey = getOption().getVariableValue("manuftech");
		Map<Object,Object> billIdsToOrderEntryId = new HashedMap(orders.size());
		try (DataSet ds = QueryServiceHelper.queryDataSet("MftOrderTechnicsCreateBillUtil.audittechnis",
				manuftechKey, "id,billstatus,mftentryseq.id", new QFilter[]{technisqfilter}, "");) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Object id = row.get("id");
				if ("A".equals(row.get("billstatus"))) {
					//提交
					submitIds.add(id);
				} else if ("B".equals(row.get("billstatus"))) {
					auditIds.add(id);
				}
				// Every returned bill is mapped to its entry, whatever its status, so failures of
				// bills submitted here can be resolved in the audit step.
				billIdsToOrderEntryId.put(id,row.getLong("mftentryseq.id"));
			}
		}
		if(CollectionUtils.isEmpty(submitIds) && CollectionUtils.isEmpty(auditIds)){
			successObjs.addAll(orders.values());
			return failOrderEntryIds;
		}
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("ishasright", "true");
		operateOption.setVariableValue("ignorewarn", "true");
		operateOption.setVariableValue("ignoreinteraction", "true");
		// Unlike the component-list calls, validation is skipped here too, and the stock bill type
		// comes from the manustock option.
		operateOption.setVariableValue("ignoreValidation", "true");
		operateOption.setVariableValue("orderBillType", billEntityType.getName());
		operateOption.setVariableValue("stockBillType", getOption().getVariableValue("manustock"));
		operateOption.setVariableValue("autoAudit", "true");
		if(CollectionUtils.isNotEmpty(submitIds)) {
			OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
					manuftechKey, submitIds.toArray(), operateOption);
			Set<Object> submitSuccessIds = new HashSet(submitResult.getSuccessPkIds());
			// Successfully submitted plans join the audit set, so one audit call covers both the
			// already-submitted and the newly submitted bills.
			auditIds.addAll(submitSuccessIds);
			for(Map.Entry<Object,Object> entry : billIdsToOrderEntryId.entrySet()){
				Object id = entry.getKey();
				Object orderEntryId = entry.getValue();
				// Only bills that were actually submitted and then missing from the success ids
				// count as submit failures.
				if(submitIds.contains(id) && !submitSuccessIds.contains(id)){
					//提交失败
					failOrderEntryIds.put(orderEntryId,getErrorBystockId(id,submitResult));
				}
			}
		}
		if(CollectionUtils.isNotEmpty(auditIds)){
			OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
					manuftechKey, auditIds.toArray(),operateOption);
			Set<Object> auditSuccessIds = new HashSet(auditResult.getSuccessPkIds());
			// Each audit failure is mapped back to its entry through billIdsToOrderEntryId.
			for(Object id : auditIds){
				if(!auditSuccessIds.contains(id)){
					//审核失败
					failOrderEntryIds.put(billIdsToOrderEntryId.get(id),getErrorBystockId(id,auditResult));
				}
			}
		}

		if (MapUtils.isNotEmpty(failOrderEntryIds)) {
			for (DynamicObject order : orders.values()) {
				boolean errBoolean = false;
				DynamicObjectCollection entryCol =  order.getDynamicObjectCollection("treeentryentity");
				// The loop index is 0-based: it is the error's row index, and i + 1 is the row
				// number shown in the message.
				for (int i = 0; i < entryCol.size(); i++){
					Object orderEntryId = entryCol.get(i).getPkValue();
					String error = failOrderEntryIds.get(orderEntryId);
					if (error != null) {
						errBoolean = true;
						String msg = String.format(
								ResManager.loadKDString("工单（编号：%1$s）的第%2$s行分录，工序计划自动审核失败：%3$s", "OrderAuditAfterExeOp_1",
										"bd-mpdm-opplugin"),
								order.getString("billno"), i + 1, error);
						this.operationResult.addErrorInfo(new ValidationErrorInfo("", order.getPkValue(), 0, i,
								"OrderAuditAfterExeOp_audittechnis_Fail", "order", msg, ErrorLevel.Error));
					}
				}
				if (!errBoolean) {
					successObjs.add(order);
				}
			}
		} else {
			successObjs.addAll(orders.values());
		}
		return failOrderEntryIds;
	}

	/**
	 * Finds the component lists of the given entries whose status is C and maps each bill id to
	 * its entry id; only these bills are passed on to unaudit.
	 */
	private Map<Object, Object> buildUnauditData(Set<Object> failOrderEntryIds,Map<Object, DynamicObject> transactionTypeMap) {
		Map<Object, Object> auditStockIdtoOrderEntryIds = new HashedMap();
		String stockname = getOption().getVariableValue("manustock");
		QFilter stockqfilter = new QFilter("orderentryid", "in", failOrderEntryIds);
		try (DataSet ds = QueryServiceHelper.queryDataSet("OrdereAuditAfterExeOp.auditStock", stockname,
				"id,billstatus,orderentryid.id",new QFilter[]{stockqfilter}, "");) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Object stockId = row.get("id");
				Object orderEntryId = row.getLong("orderentryid.id");
				if ("C".equals(row.get("billstatus"))) {
					auditStockIdtoOrderEntryIds.put(stockId, orderEntryId);
				}
			}
		}
		return auditStockIdtoOrderEntryIds;
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		int count = e.getDataEntities() != null ? e.getDataEntities().length : 0;
		BillOperPerfMetricsHelper.end(perfMetricKey, count, getOperationResult().isSuccess());
	}

	/**
	 * 获取账套查询开账日期之后第一个日期
	 */
	private Map<Long, Date> getCostDateMap(Map<Object, DynamicObject> orders) {
		Set<Long> orgIds = new HashSet<>(16);
		for (DynamicObject order: orders.values()) {
			boolean isinitbill = order.containsProperty("isinitbill") && order.getBoolean("isinitbill");
			if (isinitbill) {
				Long orgID = MpdmDyObjUtils.getDyObjId(order.get("org"));
				if (MpdmDyObjUtils.isNotEmptyId(orgID)) {
					orgIds.add(orgID);
				}
			}
		}
		return CostRelateHelper.getCostSubOneDateMap(orgIds);
	}

}
