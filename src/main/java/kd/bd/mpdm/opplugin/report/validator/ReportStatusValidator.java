/*
 * Rejects audit and unaudit of a report bill when a linked manufacturing order entry is not in
 * business status "A", which the messages call normal. validate gathers the order entry ids from
 * each bill's sumentry rows. getMftOrder loads those entries from the order entity chosen by
 * ReportValidatorUtils. checkBizStatus matches each report entry back to its order entry by id
 * text.
 */
package kd.bd.mpdm.opplugin.report.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.consts.MmcAppIdConst;
import kd.bd.mpdm.common.mftreport.ReportValidatorUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * description: 汇报校验对应的工单业务状态，审核及反审核需为正常
 */
public class ReportStatusValidator extends AbstractValidator{

	@Override
	public void validate() {
		try (TraceSpan traceSpan = Tracer.create("ReportStatusValidator", "validate")){
			String operate = this.getOperateKey();
			Set<Long> manuEntryId = new HashSet<Long>(16);
			for (final ExtendedDataEntity dataEntity : this.dataEntities) {
				DynamicObject obj = dataEntity.getDataEntity();
				if("pom_mftorderreport".equals(this.getEntityKey())) {
					AppParam appParam = new AppParam(MmcAppIdConst.APP_POM, (Long) obj.getDynamicObject("org").getPkValue(), 0L);
					Map<String,Object> parameterMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
					// Here a bill is left out only when notallowrep is explicitly false, so a
					// missing value still means checking. Leaving it out only keeps its ids from
					// the query. checkBizStatus still loops over the bill and finds its entries
					// only if another bill shares the same order entry.
					if(parameterMap.get("notallowrep") != null && !(boolean) parameterMap.get("notallowrep")) {
						continue;
					}
				}
				
				for (final DynamicObject entry : obj.getDynamicObjectCollection("sumentry")) {
					// The manufactureentryid reference is used first, then the mftentryid text
					// parsed as a long.
					if (entry.containsProperty("manufactureentryid") && entry.get("manufactureentryid")!=null) {
						manuEntryId.add((Long) entry.getDynamicObject("manufactureentryid").getPkValue());
					} else if(entry.containsProperty("mftentryid") && StringUtils.isNotEmpty(entry.getString("mftentryid"))) {
						manuEntryId.add(Long.parseLong(entry.getString("mftentryid")));
					}
				}
			}

			Map<String, Map<String, String>> mftOrder = getMftOrder(manuEntryId,ReportValidatorUtils.getOrderKeyByReportKey(this.getEntityKey()));

			switch (operate) {
				case "audit":
				case "unaudit":
					checkBizStatus(mftOrder,operate);
					break;
				default:
					break;
			}
		}
	}

	private void checkBizStatus(Map<String, Map<String, String>> mftOrder, String operate) {
		String localeName = EntityMetadataCache.getDataEntityType(this.getEntityKey()).getDisplayName().getLocaleValue();
		for (final ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject obj = dataEntity.getDataEntity();
			for (final DynamicObject entry : obj.getDynamicObjectCollection("sumentry")) {
				// The key text must match the treeentryentity.id strings getMftOrder stores. An
				// entry with no link keeps the empty key and is skipped.
				String orderEntryId = "";
				if (entry.get("manufactureentryid")!=null) {
					orderEntryId = String.valueOf(entry.getDynamicObject("manufactureentryid").getPkValue());
				} else if(StringUtils.isNotEmpty(entry.getString("mftentryid"))) {
					orderEntryId = entry.getString("mftentryid");
				}
				Map<String, String> manuObj = mftOrder.get(orderEntryId);
				if (manuObj == null) {
					continue;
				}
				// Audit and unaudit demand the same status "A" and differ only in the message
				// text.
				if ("audit".equals(operate)
						&& !StringUtils.equals("A", manuObj.get("bizstatus"))) {
					String format = String.format(ResManager.loadKDString("%1$s“%2$s”第%3$s行对应的工单“%4$s”第%5$s行业务状态需要为“正常”，审核失败。", "ReportStatusValidator_1", "bd-mpdm-opplugin", new Object[0]),
									localeName, obj.get("billno"), entry.get("seq"), manuObj.get("billno"), manuObj.get("seq"));
					this.addErrorMessage(dataEntity, format);
					// The continue only skips the unaudit test, which cannot match when the
					// operation is audit.
					continue;
				}
				
				if ("unaudit".equals(operate)
						&& !StringUtils.equals("A", manuObj.get("bizstatus"))) {
					String format = String.format(ResManager.loadKDString("%1$s“%2$s”第%3$s行对应的工单“%4$s”第%5$s行业务状态需要为“正常”，反审核失败。", "ReportStatusValidator_2", "bd-mpdm-opplugin", new Object[0]),
									localeName, obj.get("billno"), entry.get("seq"), manuObj.get("billno"), manuObj.get("seq"));
					this.addErrorMessage(dataEntity, format);
				}
			}
		}
	}

	/**
	 * Loads only the id, bill number, entry id, status and seq of the order entries in
	 * manuEntryId. Each becomes one string map keyed by that entry's id.
	 */
	private Map<String, Map<String, String>> getMftOrder(Set<Long> manuEntryId, String entity) {
		String algoKey = "queryMftOrder";
		String selectFields = "id,billno,treeentryentity.id,treeentryentity.bizstatus,treeentryentity.seq";
		Map<String, Map<String, String>> map = new HashMap<>(256);
		QFilter qFilter = new QFilter("treeentryentity.id", "in", manuEntryId);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, new QFilter[]{qFilter}, "")){
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Map<String, String> orderRow = new HashMap<>(16);
				orderRow.put("id", row.getString("id"));
				orderRow.put("billno", row.getString("billno"));
				orderRow.put("treeentryentity.id", row.getString("treeentryentity.id"));
				orderRow.put("bizstatus", row.getString("treeentryentity.bizstatus"));
				orderRow.put("seq", row.getString("treeentryentity.seq"));
				map.put(row.getString("treeentryentity.id"), orderRow);
			}
		}
		return map;
	}

}
