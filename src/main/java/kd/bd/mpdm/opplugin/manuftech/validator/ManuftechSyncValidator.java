/*
 * Rejects syncing the process route for operation plans that are not in bill status "A" or that
 * came from split or merged work. validate first collects the work order entry ids that the plans
 * reference through mftentryseq. It runs one batch query on the order entity chosen from the
 * plans' entity type and sorts the returned ids into three sets: split-derived, BOM not expanded,
 * and sourced from mps_scheduleplan. A second pass checks each plan against those sets, its own
 * operation entries and a per-plan lookup in pom_ordermerge.
 */
package kd.bd.mpdm.opplugin.manuftech.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *
 * @Description 同步工艺路线校验类
 *
 */
public class ManuftechSyncValidator extends AbstractValidator {

	@Override
	public void validate() {
		Set<Long> baseids = new HashSet<>(10);
		// This is the default order entity. Because one variable serves the whole batch, the last
		// plan whose entity type matches decides which table is queried.
		String orderEntityName = "pom_mftorder";
		Set<Long> fromsplitorders = new HashSet<>(10);
		Set<Long> disableBOM = new HashSet<>(10);
		Set<Long> sourcePlan = new HashSet<>(10);
		for (ExtendedDataEntity exdataentity : dataEntities) {
			DynamicObject obj = exdataentity.getDataEntity();
			if ("om_mfttechnics".equals(obj.getDataEntityType().getName())) {
				orderEntityName = "om_mftorder";

			} else if ("prop_manftech".equals(obj.getDataEntityType().getName())) {
				orderEntityName = "prop_mftorder";
			}
			// mftentryseq links the plan to a work order entry. Plans without it add no id and are
			// later looked up under id 0.
			DynamicObject base = obj.getDynamicObject("mftentryseq");
			if (null != base) {
				baseids.add(base.getLong("id"));
			}
		}
		// The query runs only when at least one plan references an order entry. Otherwise all
		// three sets stay empty, and only the status, split-quantity and merge checks can fire.
		if (baseids.size() > 0) {
			QFilter fil = new QFilter("treeentryentity.id", "in", baseids);
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("ManuftechSyncValidator", orderEntityName,
					"treeentryentity.id,treeentryentity.noextendbom,treeentryentity.sourcebilltype,treeentryentity.srcsplitbillnumber",
					fil.toArray(), null)) {
				for (Row row : dataSet) {
					String splitnumber = row.getString("treeentryentity.srcsplitbillnumber");
					Long id = row.getLong("treeentryentity.id");
					// Any non-empty split bill number marks the entry as produced by splitting.
					if (StringUtils.isNotEmpty(splitnumber)) {
						fromsplitorders.add(id);
					}
					Boolean noextendbom = row.getBoolean("treeentryentity.noextendbom");
					if (noextendbom) {
						disableBOM.add(id);
					}
					String sourceBillType = row.getString("treeentryentity.sourcebilltype");
					// Entries sourced from mps_scheduleplan are exempt from the split check below,
					// even when they carry a split number.
					if (StringUtils.equals("mps_scheduleplan", sourceBillType)) {
						sourcePlan.add(id);
					}
				}
			}
		}
		for (int index = 0; index < dataEntities.length; index++) {
			DynamicObject obj = dataEntities[index].getDataEntity();
			// Errors accumulate, so a plan failing several checks gets one message per failed
			// check.
			if (!"A".equals(obj.get("billstatus"))) {
				addErrorMessage(dataEntities[index], ResManager.loadKDString(
						"单据状态不为暂存。", "ManuftechSyncValidator_0", "bd-mpdm-opplugin", new Object[0]));
			}
			DynamicObjectCollection oprentryentitys = obj.getDynamicObjectCollection("oprentryentity");
			for (DynamicObject oprentry : oprentryentitys) {
				// The loop stops at the first operation entry with a positive total split
				// quantity, so this error is added at most once per plan.
				if (oprentry.getBigDecimal("oprtotalsplitqty").compareTo(BigDecimal.ZERO) > 0) {
					addErrorMessage(dataEntities[index], ResManager.loadKDString(
							"已分割改制的工序计划不允许同步工艺路线。", "ManuftechSyncValidator_1",
							"bd-mpdm-opplugin", new Object[0]));
					// 已拆单
					break;
				}
			}
			DynamicObject base = obj.getDynamicObject("mftentryseq");
			long orderentryid = base == null ? 0L : base.getLong("id");
			// The not-expanded-BOM error takes precedence. When it fires, the split check is
			// skipped, so a plan gets at most one of these two messages.
			if (disableBOM.contains(orderentryid)) {
				addErrorMessage(dataEntities[index], ResManager.loadKDString(
						"生产工单行的“不展开BOM”为是，不允许同步工艺路线。", "ManuftechSyncValidator_4",
						"bd-mpdm-opplugin", new Object[0]));
			}else {
				// 是否拆分
				if (null != base && fromsplitorders.contains(base.getLong("id")) && !sourcePlan.contains(orderentryid)) {
					addErrorMessage(dataEntities[index], ResManager.loadKDString(
							"拆分产生的工序计划不允许同步工艺路线。", "ManuftechSyncValidator_2",
							"bd-mpdm-opplugin", new Object[0]));
				}
			}
			
			// manufactureorderid is read as a string. Null or blank (for example "  ", which trims
			// to "") leaves orderid at 0 and skips the merge lookup.
			long orderid = 0L;
			if (null != obj.get("manufactureorderid")
					&& !StringUtils.equals("",
							obj.getString("manufactureorderid").trim())) {
				orderid = Long.parseLong(obj.getString("manufactureorderid"));
			}
			if (0L != orderid) {
				QFilter afil = new QFilter("mergeorderid", "=", orderid);
				// This issues one existence query per plan. Any pom_ordermerge record whose
				// mergeorderid equals this order marks the plan as coming from a merge.
				boolean flag = QueryServiceHelper.exists("pom_ordermerge", afil.toArray());
				if (flag) {
					addErrorMessage(dataEntities[index], ResManager.loadKDString(
							"合并工单产生的工序计划不允许同步工艺路线。",
							"ManuftechSyncValidator_3", "bd-mpdm-opplugin", new Object[0]));
				}
			}
		}
	}
}
