/*
 * Checks the serial numbers on a batch of bills when the configured operation includes bill
 * submission. The build factory creates the validator, and its constructor reads the config and
 * queries the bill entries, keeping only entries whose material has serial numbers enabled. It
 * also collects linked reports by manufacture order and entry. validateExec then builds one
 * DataSet that joins each kept entry's serial-number relations with serial main files, dimension
 * main files, this batch's move tracks and material generation settings. It walks that DataSet row
 * by row and reports duplicates, dimension clashes and status problems through the shared
 * ValidateInfoLogger. All querying happens during construction, so validateExec only reads state
 * that is already filled, and it returns at once when no entry survived.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator.sn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 序列号来源单据校验
 *
 */
public class SerialNumberValidator {
	/**
	 * Prefix for tracking-value columns read from the move track reached through the main file's
	 * final audit trail, so they cannot collide with other selected columns.
	 */
	private static String TRKVAL_PRE = "tkv_";
	/**
	 * Prefix for tracking columns read from this batch's own move-track records, so they stay
	 * apart from the main-file tracking columns.
	 */
	private static String TRK_PRE = "tk_";
	/**
	 * Threshold on the summed base quantity: at or below it, main-file and dimension queries are
	 * narrowed to the numbers found in the batch, and above it they are not narrowed by number. It
	 * is also used as an initial set capacity.
	 */
	private static int CHECK_SNRANGE_LIMIT = 2000;
	/**
	 * Joined with a dimension sequence to name its column, e.g. sequence 2 gives "dim2", which is
	 * also suffixed onto the dimension main-file aliases.
	 */
	private static String DIM_PRE = "dim";
	private DynamicObject cfg;
	private List<Long> billIds;
	private String operate;
	/**
	 * Starts as a copy of billIds and, once entries are queried, is rebuilt to hold only bills
	 * with at least one serial-enabled entry; the relation and move-track queries use it.
	 */
	private Set<Long> handleBillIds;
	/**
	 * 表单入口
	 */
	public static SerialNumberValidator build(DynamicObject cfg, List<Long> billIds, String operate, Map<String, Set<Long>> hasHandleBillMap,
			ValidateInfoLogger validateInfo) {
		// The constructor runs every query, so the returned object is ready for validateExec.
		return new SerialNumberValidator(cfg, billIds, operate, hasHandleBillMap, validateInfo);
	}

	private SerialNumberValidator(DynamicObject cfg, List<Long> billIds, String operate, Map<String, Set<Long>> hasHandleBillMap,
			ValidateInfoLogger validateInfo) {
		this.cfg = cfg;
		this.billIds = billIds;
		this.operate = operate;
		this.validateInfo = validateInfo;
		// Must run in the constructor because validateExec relies on billentriesMap and the other
		// derived fields being set.
		this.buildValidator();

	}

	/**
	 * Resolves column paths from the config, queries the bill entries that match the bill filter,
	 * and keeps only the serial-enabled ones in billentriesMap.
	 */
	private void buildValidator() {
		masterfiletypeid = cfg.getDynamicObject("masterfiletype").getLong("id");
		this.billtype = cfg.getDynamicObject("srcbillobj").getString("number");
		this.entrytype = cfg.getString("srcbillentry");
		this.entrypath = SNBillConfigHelper.getEntryPath(billtype, entrytype);
		this.entrypathId = entrypath + ".id";
		this.opeAttrMap = SNBillConfigHelper.getCfgOpeAttrMap(cfg, operate);
		seqcol = entrypath + ".seq";
		materialcol = SNBillConfigHelper.getMaterialCol(cfg);
		materialmastercol = SNBillConfigHelper.getMaterialMasterCol(cfg);
		// When only the inventory-info material column is configured, the master id is reached
		// through its masterid sub-field, e.g. "material" becomes "material.masterid".
		if(StringUtils.isNotEmpty(materialcol) && StringUtils.isEmpty(materialmastercol))
			materialmastercol = materialcol + ".masterid";
		invorgcol = SNBillConfigHelper.getInvOrgSrcCol(cfg);
		lotnumcol = SNBillConfigHelper.getLotNumSrcCol(cfg);
		snbaseqtycol = SNBillConfigHelper.getSnBaseqtyCol(cfg);
		// A copy is taken so that clearing and refilling it below leaves the caller's billIds list
		// untouched.
		handleBillIds = new HashSet<>(billIds);
		// With no bills the map is set empty and the remaining fields stay unset; validateExec
		// returns before it uses them.
		if(handleBillIds.isEmpty()) {
			billentriesMap = Collections.emptyMap();
			return;
		}
		trackValMaps = SNBillConfigHelper.getSNTrackValMaps(cfg);
		trackMaps = SNBillConfigHelper.getSNTrackMaps(cfg);
		snUnqctrl = SNBillConfigHelper.getSnUnqctrl();
		dims = SNBillConfigHelper.getSndims();
		String billSelectProps = buildBillSelectProps();
		DynamicObjectCollection billentries =null;
		QFilter filter = buildBillFilter();
		// One query returns one row per entry, carrying the bill id, entry id and every configured
		// column.
		billentries = QueryServiceHelper.query(billtype, billSelectProps, filter.toArray());
		billentriesMap = new HashMap<>(billentries.size());
		List<String> orderIds = new ArrayList<>(billentries.size());
		List<Long> orderEntryIds = new ArrayList<>(billentries.size());
		if (billentries != null && billentries.size() > 0) {
			// Cleared only when rows came back, so it is refilled with just the bills that own a
			// serial-enabled entry.
			handleBillIds.clear();
			for (DynamicObject billentry : billentries) {
				Long billId = billentry.getLong("id");
				Long entryId =  billentry.getLong(entrypathId);
				// Summed over every queried entry, including ones skipped below, as absolute
				// values; e.g. base quantities -3 and 5 give 8, which is then compared with
				// CHECK_SNRANGE_LIMIT.
				allbaseqty += Math.abs(billentry.getInt(snbaseqtycol));
				boolean enableSerial = false;
				// A configured material column points at bd_materialinventoryinfo and is read from
				// the cache; otherwise the inventory info is looked up by material master and
				// inventory org.
				if (StringUtils.isNotEmpty(materialcol)) {
					// 物料列对应 bd_materialinventoryinfo
					Long materialInvId = billentry.getLong(materialcol);
					DynamicObject materialInvInfo = BusinessDataServiceHelper.loadSingleFromCache(materialInvId, "bd_materialinventoryinfo",
							"enableserial");
					if (materialInvInfo != null)
						enableSerial = materialInvInfo.getBoolean("enableserial");
				} else {
					Long materialMasterId = billentry.getLong(materialmastercol);
					long invOrgId = billentry.getLong(invorgcol);
					DynamicObject materialInvInfo = SNBillConfigHelper.getMaterialInvInfo(materialMasterId, invOrgId);
					if (materialInvInfo != null)
						enableSerial = materialInvInfo.getBoolean("enableserial");
				}
				if(!enableSerial)
					continue;
				
				// Only serial-enabled entries reach here; their order and order-entry ids feed the
				// linked-report lookup.
				orderIds.add(billentry.getString("manufactureid"));
				orderEntryIds.add(billentry.getLong("manufactureentryid"));
				handleBillIds.add(billId);
				billentriesMap.put(entryId, billentry);
			}
		}

		// The linked-report query runs only when at least one entry was kept, and the map
		// otherwise stays empty.
		if (orderEntryIds.size() > 0) {
			this.orderIdEntryId_reportId = getLinkOrderInBillReports(orderIds, orderEntryIds);
		}

	}

	// 按生产订单及分录查询关联单据，返回 订单_分录 -> 单据_序列号分录 集合
	private Map<String, Set<String>> getLinkOrderInBillReports(List<String> orderIds, List<Long> orderEntryIds) {
		Map<String, Set<String>> orderIdEntryId_reportId = new HashMap<>(orderIds.size());
		// The two lists are filtered independently, so a row can match any listed order with any
		// listed entry id; the key built below carries each row's own pair.
		QFilter billFilter = new QFilter("sumentry.manufactureid", "in", orderIds);
		billFilter.and(new QFilter("sumentry.manufactureentryid", "in", orderEntryIds));
		DynamicObjectCollection reports = QueryServiceHelper.query(this.billtype,
				"id,sumentry.id,sumentry.manufactureid,sumentry.manufactureentryid,sumentry.subentryentity1.id",
				new QFilter[] { billFilter });
		for (DynamicObject report : reports) {
			// Key is "orderId_orderEntryId", e.g. "1001_2002", and each value is
			// "billId_subEntryId" for every matching report row.
			String key = report.getString("sumentry.manufactureid") + "_" + report.getString("sumentry.manufactureentryid");
			orderIdEntryId_reportId.computeIfAbsent(key, k -> new HashSet<>()).add(report.getLong("id") + "_" + report.getLong("sumentry.subentryentity1.id"));
		}
		return orderIdEntryId_reportId;
	}

	private QFilter buildBillFilter() {
		// Restricts the query to the bills in play; a configured material column adds a
		// serial-enabled condition, and the config's own bill filter is ANDed on when it parses to
		// one.
		QFilter filter = new QFilter("id", "in", handleBillIds);
		if (StringUtils.isNotEmpty(materialcol)) {
			filter.and(materialcol + ".enableserial", "=", Boolean.TRUE);
		}
		QFilter cfgFilter = SNBillConfigHelper.parseBillFilter(cfg.getString("billfilter"), billtype);
		if (cfgFilter != null) {
			filter.and(cfgFilter);
		}
		return filter;
	}

	private Set<String> getBillDynamicCols() {
		// A set is used so that a column named by both the fixed fields and the tracking maps is
		// selected once.
		Set<String> selectSourceCols = new HashSet<>(trackValMaps.size() + 6 + trackMaps.size());
		selectSourceCols.add(seqcol);
		if (StringUtils.isNotEmpty(materialcol))
			selectSourceCols.add(materialcol);
		selectSourceCols.add(invorgcol);
		// lotnumcol is dereferenced directly, so it must be non-null; an empty value means no lot
		// column is configured.
		if (!lotnumcol.isEmpty())
			selectSourceCols.add(lotnumcol);
		selectSourceCols.add(snbaseqtycol);
		if (trackValMaps.size() > 0)
			selectSourceCols.addAll(trackValMaps.values());
		selectSourceCols.addAll(trackMaps.values());
		return selectSourceCols;
	}

	private String buildBillSelectProps() {
		// Builds the comma-separated select list; the sumentry fields and isoutputrequest get
		// short aliases so later code reads them as "oprno", "manufactureid" and so on.
		StringBuilder selectPropsBuilder = new StringBuilder("id");
		selectPropsBuilder.append(',').append(entrypathId);
		Set<String> selectSourceCols = this.getBillDynamicCols();
		selectPropsBuilder.append(',').append(String.join(",", selectSourceCols));
		if (StringUtils.isNotEmpty(materialmastercol))
			selectPropsBuilder.append(',').append(materialmastercol);
		if (StringUtils.isNotEmpty(materialcol))
			selectPropsBuilder.append(',').append(materialcol).append('.').append("isoutputrequest as isoutputrequest");
		selectPropsBuilder.append(",sumentry.oprno as oprno");
		selectPropsBuilder.append(",sumentry.processseq as processseq");
		selectPropsBuilder.append(",sumentry.manufactureid as manufactureid");
		selectPropsBuilder.append(",sumentry.manufactureentryid as manufactureentryid");
		return selectPropsBuilder.toString();

	}

	private Long masterfiletypeid;
	private String billtype;
	private String entrytype;
	private String entrypath;
	private String entrypathId;
	private String seqcol;
	private String materialcol;
	private String materialmastercol;
	private String invorgcol;
	private String lotnumcol;
	private String snbaseqtycol;
	/**
	 * Total absolute base quantity of all queried entries, used to choose between number-narrowed
	 * and unnarrowed main-file queries.
	 */
	private int allbaseqty = 0;
	private Map<String, Object> opeAttrMap;
	private Map<String, String> trackValMaps;
	private Map<String, String> trackMaps;
	/**
	 * Uniqueness controls (material, inventory org, lot) that decide both the main-file join
	 * conditions and the parts of the duplicate key.
	 */
	private Set<String> snUnqctrl;
	/**
	 * Dimension sequence to dimension config; each config supplies "id" for the dimension item and
	 * "sncheckrange" for its own uniqueness controls.
	 */
	private Map<Integer, Map<String, Object>> dims;
	private ValidateInfoLogger validateInfo;
	/**
	 * Entry id to queried entry row, holding only entries whose material is serial-enabled.
	 */
	private Map<Long, DynamicObject> billentriesMap;
	/**
	 * Material master id to its isoutputrequest flag, filled in getBillSNDataSet; a zero material
	 * id is recorded as false.
	 */
	private Map<Long, Boolean> isOutputRequestMaps = new HashMap<>();
	// 生产订单关联生产入库单序列号分录map
	private Map<String, Set<String>> orderIdEntryId_reportId = new HashMap<>();

	public void validateExec() {
		if (billentriesMap.isEmpty())
			return;
		// The entry's display name is registered so that messages logged per entry can name it.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.billtype);
		EntityType entrytypeObj = mainEntityType.getAllEntities().get(this.entrytype);
		if (entrytypeObj != null) {
			String entryName = entrytypeObj.getDisplayName().getLocaleValue();
			this.validateInfo.putEntryDisplayName(this.entrytype, entryName);
		}
		// 判断是否包含单据提交
		@SuppressWarnings("unchecked")
		List<String> snServicesList = (List<String>) this.opeAttrMap.get("snservices");

		// Only the submit service triggers checks; any other service list leaves this method doing
		// nothing.
		if (snServicesList.contains(SNBillConfigConsts.SNSERVICE_SUBMIT)) {
			// 单据提交的逻辑
			try (DataSet serialNumberDataSet = getBillSNDataSet(true)) {
				this.validateSNDataSubmit(serialNumberDataSet);
			}

		}

	}

	/**
	 * Builds the combined row set in stages: entries into an in-memory DataSet, an inner join with
	 * serial relations, a left join with main files, then, for submit only, left joins with
	 * dimension main files, batch move tracks and material generation points.
	 */
	private DataSet getBillSNDataSet(Boolean issubmit) {
		// In-memory layout for one row per kept entry; the column names here are the ones joined
		// and selected later.
		RowMeta billentryRowMeta = new RowMeta(
				new Field[] { new Field("billentryid", DataType.LongType), new Field("materialmasterid", DataType.LongType),
						new Field("materialid", DataType.LongType), new Field("invorgid", DataType.LongType),
						new Field("lotnum", DataType.StringType), new Field("entrylineseq", DataType.IntegerType),
						new Field("manufactureid", DataType.StringType), new Field("manufactureentryid", DataType.StringType),
						new Field("oprno", DataType.StringType), new Field("processseq", DataType.StringType) });
		DataSetBuilder billentryDsBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(billentryRowMeta);

		Set<Long> materialmasterids = new HashSet<>(billentriesMap.size());
		Set<Long> materialids = new HashSet<>(billentriesMap.size());
		for (DynamicObject billentry : billentriesMap.values()) {
			String manufactureid = billentry.getString("manufactureid");
			String manufactureentryid = billentry.getString("manufactureentryid");
			Long billentryid = billentry.getLong(this.entrypathId);
			Long invorgid = billentry.getLong(this.invorgcol);
			Long materialmasterid = null;
			Long materialid = null;
			// Three cases: master and material columns both configured are read directly; master
			// only derives the inventory-info id from master and org; material only derives the
			// master id.
			if (StringUtils.isNotEmpty(this.materialmastercol)) {
				materialmasterid = billentry.getLong(this.materialmastercol);
				if (StringUtils.isEmpty(this.materialcol)) {
					materialid = SNBillConfigHelper.getMaterialInvInfoId(materialmasterid, invorgid);
				} else {
					materialid = billentry.getLong(this.materialcol);
				}
			} else {
				materialid = billentry.getLong(this.materialcol);
				materialmasterid = SNBillConfigHelper.getMaterialMasterId(materialid);
			}

			Integer entrylineseq = billentry.getInt(this.seqcol);
			String lotnum = null;
			if (!lotnumcol.isEmpty()) {
				lotnum = billentry.getString(this.lotnumcol);
			} else {
				lotnum = null;
			}
			// Missing or empty lot numbers become a single space, so every row carries a non-empty
			// lot value for keys and joins.
			if (lotnum == null || lotnum.isEmpty()) {
				lotnum = " ";
			}
			materialmasterids.add(materialmasterid);
			// A zero material id has no inventory info to query, so its output-request flag is
			// fixed to false.
			if (materialid.equals(0L)) {
				isOutputRequestMaps.put(materialmasterid, false);
			} else {
				materialids.add(materialid);
			}
			String oprno = billentry.getString("oprno");
			String processseq = billentry.getString("processseq");
			billentryDsBuilder.append(new Object[] { billentryid, materialmasterid, materialid, invorgid, lotnum, entrylineseq,
					manufactureid, manufactureentryid, oprno, processseq });
		}
		// One query over all distinct material ids fills the output-request flag per master id.
		if (!materialids.isEmpty()) {
			DynamicObjectCollection materialInvInfos = QueryServiceHelper.query("bd_materialinventoryinfo", "id,masterid,isoutputrequest",
					new QFilter[] { new QFilter("id", "in", materialids) });
			if (materialInvInfos != null && !materialInvInfos.isEmpty()) {
				for (DynamicObject materialInvInfo : materialInvInfos) {
					isOutputRequestMaps.put(materialInvInfo.getLong("masterid"), materialInvInfo.getBoolean("isoutputrequest"));
				}
			}
		}
		DataSet billentryDataSet = billentryDsBuilder.build();
		// 只查询需要的分录序列号关系字段
		List<String> billSnRelationFixCols = Arrays.asList("billtype", "billid", "entrykey", "entryid", "srcbilltype", "srcbillid",
				"srcentrykey", "srcentryid", "srcisreq", "snnumber", "snrelentryid", "handlestatus");
		// Dimension columns are named dim1, dim2 and so on from the dims keys, and are selected
		// alongside the fixed relation fields.
		List<String> billSnRelationDimCols = new ArrayList<>(dims.size() + 1);
		List<String> billSnRelationCols = new ArrayList<>(billSnRelationFixCols.size() + dims.size());
		billSnRelationCols.addAll(billSnRelationFixCols);
		if (!dims.isEmpty()) {
			for (Integer dimseq : dims.keySet()) {
				billSnRelationDimCols.add(DIM_PRE + dimseq);
			}
		}
		billSnRelationCols.addAll(billSnRelationDimCols);

		DataSet billSnRelationDataSet = BillSNRelationHelper.getBillEntrySNRelationDataSet(this.handleBillIds, this.billtype,
				this.entrytype, dims);
		// Inner join keeps only relation rows whose entry is among the kept entries; the serial's
		// inventory org falls back to the entry's org when it is null or 0, and rows without a
		// line sequence are dropped.
		DataSet billSnRelWithMatDataSet = billSnRelationDataSet.join(billentryDataSet).on("entryid", "billentryid")
				.select(billSnRelationCols.toArray(new String[billSnRelationCols.size()]), new String[] { "materialmasterid", "materialid",
						"invorgid", "lotnum", "entrylineseq",
						"case when sninvorg is null or sninvorg = 0 then invorgid else sninvorg end sninvorg", "manufactureid",
						"manufactureentryid", "oprno", "processseq" })
				.finish().filter("entrylineseq is not null");
		Set<String> snumbers = new HashSet<>(CHECK_SNRANGE_LIMIT);
		Map<Integer, Set<String>> dimnumbersMap = new HashMap<>(dims.size());
		if (issubmit) {
			// Sets are created for sequences 1 to dims.size(), so the dims keys are expected to
			// run over that range, since later lookups use the dimension sequence as key.
			for (Integer i = 1; i <= dims.size(); i++) {
				dimnumbersMap.put(i, new HashSet<>(CHECK_SNRANGE_LIMIT));
			}
		}
		// 数量低于校验限制才使用，否则直接查询全部
		if (allbaseqty <= CHECK_SNRANGE_LIMIT) {
			// A copy is iterated so that billSnRelWithMatDataSet stays usable for the joins that
			// follow.
			billSnRelationDimCols.add("snnumber");
			try (DataSet copyDataSet = billSnRelWithMatDataSet.copy()
					.select(billSnRelationDimCols.toArray(new String[billSnRelationDimCols.size()]))) {
				copyDataSet.forEach(row -> {
					snumbers.add(row.getString("snnumber"));
					if(issubmit)
						for (Entry<Integer, Map<String, Object>> dim : dims.entrySet()) {
							Integer seq = dim.getKey();
							String dimkey = DIM_PRE + seq;	
							String dimnum = row.getString(dimkey);
							if (dimnum == null || dimnum.isEmpty())
								continue;
							// Blank dimension values are skipped, so only real values narrow the
							// dimension main-file queries.
							dimnumbersMap.get(seq).add(row.getString(dimkey));
					}

				});

			}
		}

		// Main-file query in the sys database; its columns take "mf" aliases so they never clash
		// with relation column names.
		SqlBuilder snmainFileSqlBuilder = new SqlBuilder();
		snmainFileSqlBuilder
				.append("select ts.fid as mainfileid,ts.fnumber as mfsnnumber, ts.fmaterialid as mfmaterialid,ts.finvorgid as mfinvorg,ts.flotnumber as mflotnumber",
						new Object[0])
				.append(",ts.ffinalaudittrailid as finalaudittrailid,ts.foccupybillid as occupybillid,ts.foccupybilltype as occupybilltype",
						new Object[0])
				.append(",ts.foccupybillentryid as occupybillentryid,ts.foccupybillentrytype as occupybillentrytype,ts.fsnstatus as snstatus",
						new Object[0]);

		// 有跟踪值字段时左关联序列号移动轨迹
		if (trackValMaps.size() > 0) {
			// Tracking values come from the move track linked to each main file's final audit
			// trail, and the left joins keep main files that have none.
			String trkvalSelectProps = this.buildSnTrackSelectProps("tsm_f.", trackValMaps.keySet(), TRKVAL_PRE);
			snmainFileSqlBuilder.append(trkvalSelectProps, new Object[0]).append(" from t_bd_snmainfile ts", new Object[0])
					.append(" left join t_bd_snmovetrack_rel tsr", new Object[0]).append(" on ts.ffinalaudittrailid = tsr.fid", new Object[0])
					.append(" left join t_bd_snmovetrack tsm_f", new Object[0]).append(" on tsr.ftrackid = tsm_f.fid", new Object[0]);
		} else {
			snmainFileSqlBuilder.append(" from t_bd_snmainfile ts", new Object[0]);
		}
		// Every main-file query is limited to the configured master file type.
		snmainFileSqlBuilder.append(" where ", new Object[0]).append("ts.fmasterfiletypeid = ?", new Object[] { this.masterfiletypeid });

		// Narrowing by number happens only within the limit and with at least one number, so an
		// empty set never yields an empty IN list.
		if (allbaseqty <= CHECK_SNRANGE_LIMIT && snumbers.size() > 0) {
			snmainFileSqlBuilder.append(" and ", new Object[0]);
			snmainFileSqlBuilder.appendIn("ts.fnumber", snumbers.toArray());
		}

		// With material uniqueness, only main files of the batch's material masters are fetched.
		if (snUnqctrl.contains(SNMainFileConsts.UNQ_MATERIAL)) {
			snmainFileSqlBuilder.append(" and ", new Object[0]);
			snmainFileSqlBuilder.appendIn("ts.fmaterialid", materialmasterids.toArray());
		}
		DataSet snMainFileDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), snmainFileSqlBuilder);
		// Join conditions follow the uniqueness controls; e.g. with material and lot controls a
		// relation row matches a main file only when number, material master and lot all agree,
		// and the org control compares the resolved sninvorg.
		JoinDataSet tempDataSet = billSnRelWithMatDataSet.leftJoin(snMainFileDataSet).on("snnumber", "mfsnnumber");
		for (String unqctrl : snUnqctrl) {
			if (unqctrl.equals(SNMainFileConsts.UNQ_MATERIAL)) {
				tempDataSet = tempDataSet.on("materialmasterid", "mfmaterialid");
			}
			if (unqctrl.equals(SNMainFileConsts.UNQ_INVORG)) {
				tempDataSet = tempDataSet.on("sninvorg", "mfinvorg");
			}
			if (unqctrl.equals(SNMainFileConsts.UNQ_LOT)) {
				tempDataSet = tempDataSet.on("lotnum", "mflotnumber");
			}
		}

		// Relation rows without a serial number are dropped, while rows with no matching main file
		// stay with null main-file columns such as mainfileid.
		billSnRelWithMatDataSet = tempDataSet
				.select(billSnRelWithMatDataSet.getRowMeta().getFieldNames(), snMainFileDataSet.getRowMeta().getFieldNames()).finish()
				.filter("snnumber is not null");
		// 非提交不需要后面的校验
		if (!issubmit)
			return billSnRelWithMatDataSet;

		// For each dimension, its main files are queried with aliases suffixed by the dimension
		// key, e.g. "mfiddim1", so several dimensions can be joined onto the same rows.
		for (Entry<Integer, Map<String, Object>> dim : dims.entrySet()) {
			Integer seq = dim.getKey();
			String dimkey = DIM_PRE + seq;
			Map<String, Object> dimval = dim.getValue();
			Long dimid = (Long) dimval.get("id");
			Set<String> dimUnqctrls = (Set<String>) dimval.get("sncheckrange");
			StringBuilder dimSelects = new StringBuilder("id as mfid").append(dimkey).append(",material as mfmaterialid").append(dimkey)
					.append(",invorg as mfinvorg").append(dimkey).append(",lotnumber as mflotnumber").append(dimkey)
					.append(",sndimentity.sndimnumber as mfnumber").append(dimkey);
			QFilter dimFilter = new QFilter("sndimentity.sndimitem", "=", dimid);
			// 按主档类型过滤
			dimFilter.and("masterfiletype", "=", this.masterfiletypeid);
			Set<String> dimnums = dimnumbersMap.get(seq);
			if (dimUnqctrls.contains(SNMainFileConsts.UNQ_MATERIAL)) {
				dimFilter.and("material", "in", materialmasterids);
			}
			// Narrowing by dimension numbers follows the same limit rule as the serial numbers;
			// beyond it every main file of that dimension item and master file type is fetched.
			if (allbaseqty <= CHECK_SNRANGE_LIMIT && dimnums.size() > 0) {
				dimFilter.and("sndimentity.sndimnumber", "in", dimnums);
			}
			DataSet dimmainfDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_snmainfile", dimSelects.toString(),
					dimFilter.toArray(), "");
			// Left join on the dimension value plus that dimension's own check range; this join
			// compares the entry's inventory org, not sninvorg, and a non-null mfid column means
			// the value already exists on a main file.
			JoinDataSet dimtempDataSet = billSnRelWithMatDataSet.leftJoin(dimmainfDataSet).on(dimkey, "mfnumber" + dimkey);
			for (String unqctrl : dimUnqctrls) {
				if (unqctrl.equals(SNMainFileConsts.UNQ_MATERIAL)) {
					dimtempDataSet = dimtempDataSet.on("materialmasterid", "mfmaterialid" + dimkey);
				}
				if (unqctrl.equals(SNMainFileConsts.UNQ_INVORG)) {
					dimtempDataSet = dimtempDataSet.on("invorgid", "mfinvorg" + dimkey);
				}
				if (unqctrl.equals(SNMainFileConsts.UNQ_LOT)) {
					dimtempDataSet = dimtempDataSet.on("lotnum", "mflotnumber" + dimkey);
				}
			}
			billSnRelWithMatDataSet = dimtempDataSet.select(billSnRelWithMatDataSet.getRowMeta().getFieldNames(), new String[] { "mfid" + dimkey })
					.finish();
		}

		// Fetches move-track records of this batch's bills whose track row has fsnmainfileid 0,
		// taking the main file id from the relation table instead.
		SqlBuilder snmoveTrackSqlBuilder = new SqlBuilder();
		snmoveTrackSqlBuilder
				.append("select r.fid as relid,r.fsnmainfileid as his_snmainfile,t.fbillid as his_billid,t.fbillentryid as his_billentryid,t.fbillstatus as his_billstatus,",
						new Object[0])
				.append("t.fincreaseinvcounter as his_increaseinvcounter,t.fsubstractinvcounter as his_substractinvcounter,t.ftraincreaseinvcounter as his_traincreaseinvcounter,t.ftrasubstractinvcounter as his_trasubstractinvcounter",
						new Object[0]);
		if (trackMaps.size() > 0) {
			// 这里添加前缀防止字段名称重复
			String trkSelectProps = this.buildSnTrackSelectProps("t.", trackMaps.keySet(), TRK_PRE);
			snmoveTrackSqlBuilder.append(trkSelectProps, new Object[0]);
		}
		snmoveTrackSqlBuilder.append(" from t_bd_snmovetrack t join t_bd_snmovetrack_rel r on t.fid = r.ftrackid where ", new Object[0])
				.appendIn("t.fbillid", this.handleBillIds.toArray()).append(" and t.fsnmainfileid = 0", new Object[0]);
		DataSet snmoveTrackDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), snmoveTrackSqlBuilder);
		// 关联本批单据的序列号轨迹记录
		billSnRelWithMatDataSet = billSnRelWithMatDataSet.leftJoin(snmoveTrackDataSet).on("mainfileid", "his_snmainfile").on("billid", "his_billid")
				.on("entryid", "his_billentryid")
				.select(billSnRelWithMatDataSet.getRowMeta().getFieldNames(), snmoveTrackDataSet.getRowMeta().getFieldNames()).finish();
		// Only serial-enabled inventory infos are fetched, so a row whose material has none gets a
		// null sngentimepoint.
		DataSet materialInvDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialinventoryinfo", "id,sngentimepoint",
				new QFilter("masterid", "in", materialmasterids).and("enableserial", "=", true).toArray(), "");
		DataSet result = billSnRelWithMatDataSet.leftJoin(materialInvDataSet).on("materialid", "id")
				.select(billSnRelWithMatDataSet.getRowMeta().getFieldNames(), new String[] { "sngentimepoint" }).finish();
		// Ordering by bill and entry keeps the logged messages grouped per bill line.
		return result.orderBy(new String[] { "billid", "entryid" });
	}

	/**
	 * Maps each bd_snmovetrack field name to its database column through metadata aliases; e.g.
	 * tablepre "t.", field "x" with alias "fx" and colpre "tk_" append ",t.fx as tk_x". The
	 * leading comma lets the result be appended to an existing select list.
	 */
	private String buildSnTrackSelectProps(String tablepre, Set<String> cols, String colpre) {
		StringBuilder propsBuilder = new StringBuilder();
		Map<String, IDataEntityProperty> fieldTypes = MetadataServiceHelper.getDataEntityType("bd_snmovetrack").getAllFields();
		cols.forEach(col -> {
			String dbCol = fieldTypes.get(col).getAlias();
			propsBuilder.append(',').append(tablepre).append(dbCol).append(" as ").append(colpre).append(col);
		});
		return propsBuilder.toString();

	}

	/**
	 * Walks the combined rows once, keeping sets of keys already seen so that duplicates are found
	 * across the whole batch, not just within one bill.
	 */
	private void validateSNDataSubmit(DataSet serialNumberDataSet) {
		boolean allowsplit = cfg.getBoolean("allowsplit");
		Set<String> snNumberUnqs = new HashSet<>(2000);
		// <dimkey,维度值唯一串集合>
		Map<String, Set<String>> dimNumberUnqsMap = new HashMap<>(dims.size());
		Map<String, Set<String>> dimUnqCtrls = new HashMap<>(dims.size());
		if (!dims.isEmpty()) {
			for (Entry<Integer, Map<String, Object>> dim : dims.entrySet()) {
				Integer seq = dim.getKey();
				String dimkey = DIM_PRE + seq;
				Map<String, Object> dimval = dim.getValue();
				Set<String> checkranges = (Set<String>) dimval.get("sncheckrange");
				dimUnqCtrls.put(dimkey, checkranges);
				dimNumberUnqsMap.put(dimkey, new HashSet<>(2000));
			}
		}
		// Each row is one serial-number relation of a kept entry with its main-file, dimension,
		// track and material columns.
		for (Row row : serialNumberDataSet) {
			String snnumber = row.getString("snnumber");
			Integer lineseq = row.getInteger("entrylineseq");
			Long billid = row.getLong("billid");
			String entrykey = row.getString("entrykey");
			Long materialmasterid = row.getLong("materialmasterid");
			// 序列号组织为空时取单据组织
			Long invorgid = row.getLong("sninvorg");
			if (isEmpty(invorgid))
				invorgid = row.getLong("invorgid");
			String lotnum = row.getString("lotnum");
			Long mainFileId = row.getLong("mainfileid");
			String handlestatus = row.getString("handlestatus");
			String processseq = row.getString("processseq");
			String oprno = row.getString("oprno");
			Map<String, Object> snDataSetRow = getSerialNumDataSetRowToMap(row);
			// Key covers the number, the attributes named by the uniqueness controls, and
			// processseq joined directly to oprno.
			String snNumberUnq = this.buildSnunqstr(snUnqctrl, snnumber, materialmasterid, invorgid, lotnum, processseq + oprno);
			// The first occurrence of a key is recorded and only later occurrences are reported.
			if (snNumberUnqs.contains(snNumberUnq)) {
				validateInfo.putBillEntryInfo(billid, entrykey, lineseq, String.format(
						ResManager.loadKDString("序列号“%s”重复。", "SerialNumberValidator_1", "bd-mpdm-opplugin", new Object[0]), snnumber));
			} else
				snNumberUnqs.add(snNumberUnq);
			// 检测维度：没有序列号主档时才需要
			if (isEmpty(mainFileId)) {
				// Each dimension's values are checked against its own check range, and blank
				// values are skipped.
				for (Entry<String, Set<String>> dimUnqCtrlEntry : dimUnqCtrls.entrySet()) {
					String dimkey = dimUnqCtrlEntry.getKey();
					Set<String> dimUnqctrl = dimUnqCtrlEntry.getValue();
					String dimnumber = row.getString(dimkey);
					if (dimnumber == null || dimnumber.isEmpty())
						continue;
					String dimNumberUnq = this.buildSnunqstr(dimUnqctrl, dimnumber, materialmasterid, invorgid, lotnum, processseq + oprno);
					Set<String> dimNumberUnqs = dimNumberUnqsMap.get(dimkey);
					if (dimNumberUnqs.contains(dimNumberUnq)) {
						validateInfo.putBillEntryInfo(billid, entrykey, lineseq, String.format(ResManager.loadKDString(
								"序列号“%1$s”的维度“%2$s”在本批单据中值重复。", "SerialNumberValidator_3", "bd-mpdm-opplugin", new Object[0]), snnumber,
								dimnumber));
					} else
						dimNumberUnqs.add(dimNumberUnq);
					// 允许拆分且处理状态为B时，不校验维度在主档中的唯一性
					if (allowsplit && "B".equals(handlestatus))
						continue;
					// A non-null dimension main-file id means the value already exists on a main
					// file, which is reported; a null or 0 id passes.
					Long dimsnid = row.getLong("mfid" + dimkey);
					if (isEmpty(dimsnid))
						continue;
					validateInfo.putBillEntryInfo(billid, entrykey, lineseq, String.format(ResManager.loadKDString(
							"序列号“%s”的维度“%2$s”已经存在于系统。", "SerialNumberValidator_4", "bd-mpdm-opplugin", new Object[0]), snnumber,
							dimnumber));
				}
			}
			// Rows that allow splitting with handle status "B" skip the status check, just as they
			// skip the dimension existence check above.
			if (allowsplit && "B".equals(handlestatus))
				continue;
			// The row snapshot, operation attributes, logger and linked-report map go to the
			// status helper, which logs its own findings.
			SNMainFileStatusValidateHelper.validateSNStatusBySubmit(snDataSetRow, opeAttrMap, validateInfo, this.orderIdEntryId_reportId);
		}

	}

	/**
	 * Copies the row fields needed by the status helper into a map, adding the bill type from this
	 * validator.
	 */
	private Map<String, Object> getSerialNumDataSetRowToMap(Row row) {
		Map<String, Object> map = new HashMap<>(11);
		map.put("billtype", billtype);
		map.put("entrykey", row.getString("entrykey"));
		map.put("billid", row.getLong("billid"));
		map.put("entryid", row.getLong("entryid"));
		map.put("lineseq", row.getInteger("entrylineseq"));
		map.put("mainfileid", row.getLong("mainfileid"));
		map.put("snnumber", row.getString("snnumber"));
		map.put("snstatus", row.getString("snstatus"));
		map.put("sngentimepoint", row.getString("sngentimepoint"));
		map.put("occupybillid", row.getLong("occupybillid"));
		map.put("occupybillentryid", row.getLong("occupybillentryid"));
		map.put("srcbillid", row.getLong("srcbillid"));
		map.put("srcentryid", row.getLong("srcentryid"));
		map.put("srcisreq", row.getBoolean("srcisreq"));
		map.put("manufactureid", row.getString("manufactureid"));
		map.put("manufactureentryid", row.getString("manufactureentryid"));
		return map;
	}

	/**
	 * Joins the number with the controlled attributes using dots; e.g. "SN1" with material and lot
	 * controls, master 10, lot " " and processseq+oprno "120" gives "SN1.10. .120". The process
	 * part is always appended, so equal numbers on different process steps never collide.
	 */
	private String buildSnunqstr(Set<String> unqctrl, String snnumber, Long materialmasterid, Long invorgid, String lotnum, String processseqOprno) {
		StringBuilder unqstrbuilder = new StringBuilder(snnumber);
		if (unqctrl.contains(SNMainFileConsts.UNQ_MATERIAL))
			unqstrbuilder.append('.').append(materialmasterid);
		if (unqctrl.contains(SNMainFileConsts.UNQ_INVORG))
			unqstrbuilder.append('.').append(invorgid);
		if (unqctrl.contains(SNMainFileConsts.UNQ_LOT))
			unqstrbuilder.append('.').append(lotnum);
		unqstrbuilder.append('.').append(processseqOprno);
		return unqstrbuilder.toString();
	}

	/**
	 * Null and 0 both count as an absent id.
	 */
	private static boolean isEmpty(Long id) {
		return id == null || id.equals(0L);
	}

}
