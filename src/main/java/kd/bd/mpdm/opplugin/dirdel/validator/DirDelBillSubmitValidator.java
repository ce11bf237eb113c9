/*
 * Validates direct-delivery bills on submit by checking each bill's sending entries (sou_entry)
 * and receiving entries (tar_entry) against the live rows they reference. The validator first
 * gathers referenced entry ids across all bills into sets grouped by source bill type. It then
 * runs one batch query per group, and each query also removes every id it finds from its set.
 * After the queries, ids left in a set point to rows that could not be found, and the needDeal
 * sets hold rows whose statuses fail the checks. A final per-bill pass turns these sets and
 * field-level checks into one-based row error messages.
 */
package kd.bd.mpdm.opplugin.dirdel.validator;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;

/**
 * @description DirDel bill submit validator
 */
public class DirDelBillSubmitValidator extends AbstractValidator {

	/**
	 * Produces error messages through addErrorMessage and never stops a bill early, except for an
	 * auxiliary-value parse failure, which throws and aborts the whole validation.
	 */
	@Override
	public void validate() {
		// data set which bills need to be submitted
		ExtendedDataEntity[] bills = this.getDataEntities();

		// get source bill id and bill type
		Set<DynamicObject> dirDelBills = Arrays.stream(bills).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toSet());
		// source bill of sending bill entries
		Set<Object> souReportEntryIds = new HashSet<>(16);
		Set<Object> souOrderEntryIds = new HashSet<>(16);
		Set<Object> souMftReportEntryIds = new HashSet<>(16);
		// source bill of receiving bill entries
		Set<Object> tarEntryIds = new HashSet<>(16);

		// Collecting into a Set drops repeated data entities, so each bill's ids are gathered
		// once; sourcebill must be filled on every bill because its primary key is read and cast
		// to String.
		for (DynamicObject dirDelBill : dirDelBills) {
			DynamicObjectCollection souEntrys = dirDelBill.getDynamicObjectCollection("sou_entry");
			String sourceBill = (String) dirDelBill.getDynamicObject("sourcebill").getPkValue();
			for (DynamicObject souEntry : souEntrys) {
				long souEntryId = souEntry.getLong("sou_entryid");
				// Only the three named source types are grouped for querying, and zero ids are
				// skipped here because the per-bill pass reports them separately.
				if (souEntryId != 0 && StringUtils.equals("sfc_processreportbill", sourceBill)) {
					souReportEntryIds.add(souEntryId);
				} else if (souEntryId != 0 && StringUtils.equals("pm_purorderbill", sourceBill)) {
					souOrderEntryIds.add(souEntryId);
				} else if (souEntryId != 0 && StringUtils.equals("pom_mftorderreport", sourceBill)) {
					souMftReportEntryIds.add(souEntryId);
				}
			}
			DynamicObjectCollection tarEntrys = dirDelBill.getDynamicObjectCollection("tar_entry");
			for (DynamicObject tarEntry : tarEntrys) {
				long tarEntryId = tarEntry.getLong("tar_entryid");
				if (tarEntryId != 0) {
					tarEntryIds.add(tarEntryId);
				}
			}
		}

		// which bills is not satisfied in sou report bill source entries
		Set<Object> needDealReport = new HashSet<>(16);
		// batch query, check the conditions required for process report bill submitted
		if (!souReportEntryIds.isEmpty()) {
			// One query covers every process report entry id from all bills, so the check costs
			// one round trip per source type instead of one per row.
			DataSet ds = QueryServiceHelper.queryDataSet("valsfc_processreportbill", "sfc_processreportbill",
					"id,sumentry.id,billstatus,sumentry.manufactureentryid.bizstatus,sumentry.manufactureentryid.taskstatus",
					new QFilter[] { new QFilter("sumentry.id", "in", souReportEntryIds) }, null);
			// try-with-resources closes the DataSet even if reading a row throws.
			try (DataSet d = ds) {
				while (d.hasNext()) {
					Row it = d.next();
					Object entryId = it.get("sumentry.id");
					// approved
					String billstatus = it.getString("billstatus");
					//normal
					String bizStatus = it.getString("sumentry.manufactureentryid.bizstatus");
					// approved and start
					String taskStatus = it.getString("sumentry.manufactureentryid.taskstatus");
					// not match
					if (!"C".equals(billstatus) || !"A".equals(bizStatus) || "A".equals(taskStatus) || "C".equals(taskStatus)) {
						// A row is flagged if billstatus is not C, if bizstatus is not A, or if
						// taskstatus is A or C. For example, C/A/B passes, while C/A/A is flagged.
						needDealReport.add(entryId);
					}
					// Removing each returned id leaves only ids that the query did not return, and
					// the later "missing or deleted" checks depend on this.
					souReportEntryIds.remove(entryId);
				}
			}
		}

		// which bills is not satisfied in sou mftReport bill source entries
		Set<Object> needDealMftReport = new HashSet<>(16);
		// batch query, check the conditions required for manufacture order report bill submitted
		if (!souMftReportEntryIds.isEmpty()) {
			// Same status rule and same removal of found ids as the process report query, applied
			// to manufacture order report entries.
			DataSet ds = QueryServiceHelper.queryDataSet("valpom_mftorderreport", "pom_mftorderreport",
					"id,sumentry.id,billstatus,sumentry.manufactureentryid.bizstatus,sumentry.manufactureentryid.taskstatus",
					new QFilter[] { new QFilter("sumentry.id", "in", souMftReportEntryIds) }, null, -1);
			try (DataSet d = ds) {
				while (d.hasNext()) {
					Row it = d.next();
					Object entryId = it.get("sumentry.id");
					// approved
					String billstatus = it.getString("billstatus");
					//normal
					String bizStatus = it.getString("sumentry.manufactureentryid.bizstatus");
					// approved and start
					String taskStatus = it.getString("sumentry.manufactureentryid.taskstatus");
					// not match
					if (!"C".equals(billstatus) || !"A".equals(bizStatus) || "A".equals(taskStatus) || "C".equals(taskStatus)) {
						needDealMftReport.add(entryId);
					}
					// After the loop, souMftReportEntryIds keeps only manufacture order report
					// entries that the query did not return.
					souMftReportEntryIds.remove(entryId);
				}
			}
		}

		// which bills is not satisfied in sou Order bill source entries
		Set<Object> needDealOrder = new HashSet<>(16);
		// batch query, check the conditions required for purchase order bill submitted
		if (!souOrderEntryIds.isEmpty()) {
			// Purchase order entries are checked on header status, header close status, and row
			// close and terminate statuses instead of work-order statuses.
			DataSet ds = QueryServiceHelper.queryDataSet("valpm_purorderbill", "pm_purorderbill",
					"id,billentry.id,billstatus,closestatus,billentry.rowclosestatus,billentry.rowterminatestatus",
					new QFilter[] { new QFilter("billentry.id", "in", souOrderEntryIds) }, null);
			try (DataSet d = ds) {
				while (d.hasNext()) {
					Row it = d.next();
					Object entryId = it.get("billentry.id");
					// bill status
					String billstatus = it.getString("billstatus");
					// close status
					String closestatus = it.getString("closestatus");
					// row close status
					String rowclosestatus = it.getString("billentry.rowclosestatus");
					// row terminate status
					String rowterminatestatus = it.getString("billentry.rowterminatestatus");
					// Every field must match to pass: billstatus C and the other three A. Any
					// single mismatch flags the entry.
					if (!"C".equals(billstatus) || !"A".equals(closestatus) || !"A".equals(rowclosestatus) || !"A".equals(rowterminatestatus)) {
						needDealOrder.add(entryId);
					}
					// Removing found ids leaves only purchase order entry ids that were not
					// returned, which drives the missing-row message later.
					souOrderEntryIds.remove(entryId);
				}
			}
		}

		// which entry id is not satisfied
		Set<Object> needDealStock = new HashSet<>(16);
		// check stock entity
		if (!tarEntryIds.isEmpty()) {
			// Receiving entry ids are checked against pom_mftstock stock entries no matter what
			// the bill's source type is.
			DataSet ds = QueryServiceHelper.queryDataSet("valpom_mftstock", "pom_mftstock",
					"id,stockentry.id,billstatus,orderentryid.bizstatus,orderentryid.planstatus",
					new QFilter[] { new QFilter("stockentry.id", "in", tarEntryIds) }, null);
			try (DataSet d = ds) {
				while (d.hasNext()) {
					Row it = d.next();
					Object entryId = it.get("stockentry.id");
					// approved
					String billstatus = it.getString("billstatus");
					//normal
					String bizStatus = it.getString("orderentryid.bizstatus");
					// released
					String planstatus = it.getString("orderentryid.planstatus");
					// not match
					if (!"C".equals(billstatus) || !"A".equals(bizStatus) || !"C".equals(planstatus)) {
						// A stock entry is flagged unless billstatus is C, bizstatus is A and
						// planstatus is C.
						needDealStock.add(entryId);
					}
					// Like the source sets, tarEntryIds is narrowed to receiving ids the query did
					// not return.
					tarEntryIds.remove(entryId);
				}
			}
		}
		// check each bill
		for (ExtendedDataEntity exbill : bills) {
			// Iterates the original array rather than the deduplicated set, so messages attach to
			// each ExtendedDataEntity passed in.
			DynamicObject bill = exbill.getDataEntity();

			DynamicObjectCollection alloEntrys = bill.getDynamicObjectCollection("allo_entry");
			String sourceBill = (String) bill.getDynamicObject("sourcebill").getPkValue();
			// check whether there is entry data
			if (alloEntrys.size() == 0) {
				// A bill with no allocation entries gets only this error; its sending and
				// receiving entries are not examined at all.
				addErrorMessage(exbill, ResManager.loadKDString("不存在分配明细，提交失败。", "DirDelBillSubmitValidator_0",
						"bd-mpdm-opplugin", new Object[0]));
			} else {
				// source bill of sending bill entry
				DynamicObjectCollection souEntrys = bill.getDynamicObjectCollection("sou_entry");
				// The if/else-if chain reports at most one status-related error per row, and the
				// first matching condition wins. Missing-row checks come before status checks for
				// each source type.
				for (int i = 0; i < souEntrys.size(); i++) {
					// source entry data
					DynamicObject souEntry = souEntrys.get(i);
					// source entry id
					long souEntryId = souEntry.getLong("sou_entryid");
					// no source entry id
					if (souEntryId == 0) {
						// Messages use i + 1 so the row number shown is one-based; the first row
						// appears as row 1.
						addErrorMessage(exbill, String
								.format(ResManager.loadKDString("送货方单据第%1$s行不存在送货方单据id，提交失败。", "DirDelBillSubmitValidator_1",
										"bd-mpdm-opplugin", new Object[0]), i + 1));
					} else if ("sfc_processreportbill".equals(sourceBill) && souReportEntryIds.contains(souEntryId)) {
						// Membership in souReportEntryIds now means the query did not return the
						// row, because found ids were removed earlier.
						addErrorMessage(exbill, String.format(ResManager.
								loadKDString("送货方单据第%1$s行所对应工序汇报单分录行在系统中不存在或已被删除，提交失败。",
										"DirDelBillSubmitValidator_2", "bd-mpdm-opplugin", new Object[0]), i + 1));
					} else if ("sfc_processreportbill".equals(sourceBill) && needDealReport.contains(souEntryId)) {
						addErrorMessage(exbill, String.format(ResManager.
								loadKDString("送货方单据第%1$s行不符合条件（单据状态=已审核、工单业务状态=正常、工单单据状态=已审核、任务状态=开工），提交失败。",
										"DirDelBillSubmitValidator_3", "bd-mpdm-opplugin", new Object[0]), i + 1));
					} else if ("pom_mftorderreport".equals(sourceBill) && souMftReportEntryIds.contains(souEntryId)) {
						// Uses the same missing-row logic for manufacture order report entries,
						// keyed on the bill's sourcebill value.
						addErrorMessage(exbill, String.format(ResManager.
								loadKDString("送货方单据第%1$s行所对应工单汇报单分录行在系统中不存在或已被删除，提交失败。",
										"DirDelBillSubmitValidator_19", "bd-mpdm-opplugin", new Object[0]), i + 1));
					} else if ("pom_mftorderreport".equals(sourceBill) && needDealMftReport.contains(souEntryId)) {
						addErrorMessage(exbill, String.format(ResManager.
								loadKDString("送货方单据第%1$s行不符合条件（单据状态=已审核、工单业务状态=正常、工单单据状态=已审核、任务状态=开工），提交失败。",
										"DirDelBillSubmitValidator_20", "bd-mpdm-opplugin", new Object[0]), i + 1));
					} else if ("pm_purorderbill".equals(sourceBill) && souOrderEntryIds.contains(souEntryId)) {
						// Uses the same missing-row logic for purchase order entries.
						addErrorMessage(exbill, String
								.format(ResManager.loadKDString("送货方单据第%1$s行所对应采购订单分录行在系统中不存在或已被删除，提交失败。",
										"DirDelBillSubmitValidator_4", "bd-mpdm-opplugin", new Object[0]), i + 1));
					} else if ("pm_purorderbill".equals(sourceBill) && needDealOrder.contains(souEntryId)) {
						addErrorMessage(exbill, String.format(ResManager.
								loadKDString("送货方单据第%1$s行不符合条件（单据状态=已审核、关闭状态=正常、行关闭状态=正常、行终止状态=正常），提交失败。",
										"DirDelBillSubmitValidator_5", "bd-mpdm-opplugin", new Object[0]), i + 1));
					} else {
						// source material
						DynamicObject mainMaterial = souEntry.getDynamicObject("sou_mainmaterial");
						// source material is null
						if (Objects.isNull(mainMaterial)) {
							// Rows whose source type is none of the three grouped types also reach
							// these material checks, since no status branch matches them.
							addErrorMessage(exbill, String.
									format(ResManager.loadKDString("请填写送货方单据第%1$s行物料编码。",
											"DirDelBillSubmitValidator_11", "bd-mpdm-opplugin", new Object[0]), i + 1));
						} else {
							// directive delivery base qty
							BigDecimal dirBaseQty = souEntry.getBigDecimal("sou_dirdelbaseqty");
							// allot base qty
							BigDecimal alloBaseQty = souEntry.getBigDecimal("sou_allobaseqty");
							// dirBaseQty must equal to alloBaseQty
							if (dirBaseQty.compareTo(alloBaseQty) != 0) {
								// compareTo ignores scale, so 5.0 and 5.00 count as equal while 5
								// and 4.5 trigger this error. Both quantities must be non-null.
								addErrorMessage(exbill, String.format(ResManager.
										loadKDString("送货方单据第%1$s行本次直送基本数量需等于分配基本数量，提交失败。",
												"DirDelBillSubmitValidator_6", "bd-mpdm-opplugin", new Object[0]), i + 1));
							} else {
								// enable auxiliary
								boolean isuseauxpty = mainMaterial.getBoolean("isuseauxpty");
								// auxiliary properties
								DynamicObject aux = (DynamicObject) souEntry.get("sou_auxproperty");
								// no material auxiliary data
								if (isuseauxpty && Objects.isNull(aux)) {
									// Only materials with isuseauxpty set require an auxiliary
									// property. Without the flag, the auxiliary checks are skipped
									// entirely.
									addErrorMessage(exbill, String.format(ResManager
											.loadKDString("送货方单据第%1$s行物料已启用辅助属性，请填写辅助属性。",
													"DirDelBillSubmitValidator_12", "bd-mpdm-opplugin", new Object[0]), i + 1));
								} else if (isuseauxpty) {
									// The material's auxptyentry rows set how many auxiliary
									// values the entry must carry.
									DynamicObjectCollection auxCol = mainMaterial.getDynamicObjectCollection("auxptyentry");
									String auxValue = aux.get("value").toString();
									try {
										// The auxiliary property's value field is parsed as a JSON
										// object, and only its key count is used. For example, 3
										// auxptyentry rows with a 2-key JSON value produce the
										// incomplete-entry error.
										Map<String, Object> map = (Map) JSONUtils.cast(auxValue, HashMap.class);
										int billAuxSize = map.size();
										if (auxCol.size() != billAuxSize) {
											addErrorMessage(exbill, String.format(ResManager.loadKDString("请完整录入送货方单据第%1$s行“辅助属性”字段。",
													"DirDelBillSubmitValidator_17", "bd-mpdm-opplugin", new Object[0]), i + 1));
										}
									} catch (IOException e) {
										// A parse failure is rethrown as KDBizException, so it
										// ends validation for all bills instead of adding a row
										// message.
										throw new KDBizException(String.format(
												ResManager.loadKDString("解析“辅助属性值”异常：%1$s。", "DirDelBillSubmitValidator_18",
														"bd-mpdm-opplugin", new Object[0]), e.getMessage()));
									}
								}


								// Inventory checks run even after an auxiliary error, so one row
								// can receive both kinds of message.
								DynamicObject materialInv = souEntry.getDynamicObject("sou_materialinv");
								// no material inventory data
								if (Objects.isNull(materialInv)) {
									addErrorMessage(exbill, String.format(ResManager
											.loadKDString("送货方单据第%1$s行物料缺失物料库存信息，提交失败。",
													"DirDelBillSubmitValidator_13", "bd-mpdm-opplugin", new Object[0]), i + 1));
								} else {
									// enable shelf life management
									boolean enableshelflifemgr = materialInv.getBoolean("enableshelflifemgr");
									// produce date
									Date proDate = souEntry.getDate("sou_prodate");
									// expire date
									Date expireDate = souEntry.getDate("sou_expiredate");
									// no produce date/expire date
									if (enableshelflifemgr && (Objects.isNull(proDate) || Objects.isNull(expireDate))) {
										// Under shelf-life management both dates are required, and
										// one missing date is enough to raise the error.
										addErrorMessage(exbill, String.
												format(ResManager.loadKDString("送货方单据第%1$s行物料启用保质期管理，请填写生产日期和到期日期。",
														"DirDelBillSubmitValidator_14", "bd-mpdm-opplugin", new Object[0]), i + 1));
									}

									// enable lot
									boolean enablelot = materialInv.getBoolean("enablelot");
									// no batch no
									if (souEntry.containsProperty("sou_batchno") && enablelot
											&& StringUtils.isEmpty(souEntry.getString("sou_batchno"))) {
										// The batch number is checked only when the entry has a
										// sou_batchno property and the inventory record enables
										// lots. An empty string counts as missing.
										addErrorMessage(exbill, String.format(
												ResManager.loadKDString("送货方单据第%1$s行物料启用批号管理，请填写批号。",
														"DirDelBillSubmitValidator_15", "bd-mpdm-opplugin", new Object[0]), i + 1));
									}
								}
							}
						}
					}
				}

				// target bill entries
				DynamicObjectCollection tarEntrys = bill.getDynamicObjectCollection("tar_entry");
				// Receiving rows are checked even if sending rows already produced errors, so one
				// submit reports every failing row.
				for (int i = 0; i < tarEntrys.size(); i++) {
					DynamicObject tarEntry = tarEntrys.get(i);
					long tarEntryId = tarEntry.getLong("tar_entryid");
					// A zero id is reported here instead of being queried, since zero ids were
					// never added to tarEntryIds.
					if (tarEntryId == 0) {
						addErrorMessage(exbill, String
								.format(ResManager.loadKDString("收货方单据第%1$s行不存在收货方单据id，提交失败。", "DirDelBillSubmitValidator_7",
										"bd-mpdm-opplugin", new Object[0]), i + 1));
					} else {
						// A remaining id means the stock query did not return that row.
						if (tarEntryIds.contains(tarEntryId)) {
							addErrorMessage(exbill, String.format(ResManager
									.loadKDString("收货方单据第%1$s行所对应生产组件清单分录行在系统中不存在或已被删除，提交失败。",
											"DirDelBillSubmitValidator_8", "bd-mpdm-opplugin", new Object[0]), i + 1));
						} else if (needDealStock.contains(tarEntryId)) {
							addErrorMessage(exbill, String.format(ResManager
									.loadKDString("收货方单据第%1$s行不符合条件（单据状态=已审核、工单单据状态=已审核、业务状态=正常、计划状态=下达），提交失败。",
											"DirDelBillSubmitValidator_9", "bd-mpdm-opplugin", new Object[0]), i + 1));
						} else {
							// Both quantities must be non-null for the comparison below.
							BigDecimal useBaseQty = tarEntry.getBigDecimal("tar_usebaseqty");
							BigDecimal confirmBaseQty = tarEntry.getBigDecimal("tar_confirmbaseqty");
							// Used quantity may equal or exceed the confirmed quantity but not
							// fall below it. For example, 10 against 10 passes, while 8 against 10
							// fails.
							if (useBaseQty.compareTo(confirmBaseQty) < 0) {
								addErrorMessage(exbill, String.
										format(ResManager.loadKDString("收货方单据第%1$s行本次接收基本数量需大于等于确认接收基本数量，提交失败。",
												"DirDelBillSubmitValidator_10", "bd-mpdm-opplugin", new Object[0]), i + 1));
							}
						}
					}
				}
			}

		}
	}
}
