/*
 * Completes a conversion whose target is a stock list. Each converted bill carries change entries
 * that point back, through srcbillid and srcbillentryid, to an existing stock bill. afterConvert
 * gathers ids from those entries, reloads the referenced stock bills, and loads BOM entries,
 * material manufacturing and plan data, order entries and manftech records into maps in bulk.
 * dealStock then merges each change entry into the reloaded bill: it matches an existing entry or
 * appends a new one filled from the BOM through initStockEntry, and then finishes parent,
 * use-ratio and replacement data. Last, resetResult swaps each converted data entity for its
 * reloaded bill, so the reloaded bills become the result of the conversion.
 */
package kd.bd.mpdm.opplugin.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.ICreateStockExpandPlugin;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bd.mpdm.common.mftorder.utils.PlanScopeHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Hooked into the BOTP convert pipeline through AbstractConvertPlugIn; only afterConvert is
 * overridden, so all work happens after the target bills are built.
 */
public class MftStockBotpConvertPlugin extends AbstractConvertPlugIn {
	private static final Log logger = LogFactory.getLog(MftStockBotpConvertPlugin.class);
	/**
	 * Runs in two phases. First it collects every id it needs across all bills, then it loads each
	 * kind of data once in bulk, so the per-entry work in dealStock reads only from maps.
	 */
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		String entityName = getTgtMainType().getName();
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(entityName);

		// stockIdSet and materialmftIdSet take every entry. The BOM entry, order entry and
		// org-to-material sets are filled only for added entries, since only those are rebuilt
		// from BOM data.
		Set<Long> stockIdSet = new HashSet<Long>(16);
		Set<Long> bomentryIdSet = new HashSet<Long>(16);
		Set<Long> orderEntryIdSet = new HashSet<Long>(16);
		Set<Object> materialmftIdSet = new HashSet<Object>(16);
		Map<Long, Set<Long>> orgMaterialMap = new HashMap<>(16);
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			DynamicObject stockBill = billDataEntity.getDataEntity();
			Long orgId = stockBill.getDynamicObject("org").getLong("id");
			DynamicObjectCollection coll = stockBill.getDynamicObjectCollection("stockentry");
			for (int i = 0; i < coll.size(); i++) {
				DynamicObject stockEntry = coll.get(i);
				// srcbillid is the id of an existing bill of the same entity type as the target;
				// those bills are loaded below with entityName.
				Long stockId = stockEntry.getLong("srcbillid");
				stockIdSet.add(stockId);

				Long mftId = stockEntry.getDynamicObject("materialid").getLong("id");
				materialmftIdSet.add(mftId);

				if (isAdd(stockEntry)) {
					Long bomentryid = stockEntry.getLong("bomentryid");
					bomentryIdSet.add(bomentryid);
					Long materialMasterId = stockEntry.getDynamicObject("materielmasterid").getLong("id");
					Set<Long> materialIdSet = orgMaterialMap.get(orgId);
					if (materialIdSet == null) {
						materialIdSet = new HashSet<>(16);
					}
					materialIdSet.add(materialMasterId);
					orgMaterialMap.put(orgId, materialIdSet);

					// orderentryid is read from the bill header. It may arrive as a loaded object,
					// as a Long, or as another value whose text is parsed as a long.
					Object orderEntry = stockBill.get("orderentryid");
					Long orderEntryId = null;
					if (orderEntry instanceof DynamicObject) {
						orderEntryId = stockBill.getDynamicObject("orderentryid").getLong("id");
					}else if (orderEntry instanceof Long) {
						orderEntryId = (Long) stockBill.get("orderentryid");
					} else {
						orderEntryId = Long.parseLong(stockBill.get("orderentryid").toString());
					}
					
					orderEntryIdSet.add(orderEntryId);
				}
			}
		}

		// The stock bills are loaded fresh with full metadata. These loaded objects, not the
		// converted ones, are edited and finally returned.
		DynamicObject[] stocks = BusinessDataServiceHelper.load(stockIdSet.toArray(),
				EntityMetadataCache.getDataEntityType(entityName));
		Map<Long, DynamicObject> stockMap = convertToMap(stocks);
		Map<String, DynamicObject> manftechMap = getManftechMap(stocks, entityName);
		Map<Long, DynamicObject> bomEntryMap = MsBomQueryHelper.getBomEntryFromCache(bomentryIdSet);
		Map<Object, DynamicObject> materialMftMap = MaterialMftQueryHelper.getDataCacheBySet(materialmftIdSet);

		// Plan data is keyed by org and material master id; see getMaterialPlan.
		Map<String, DynamicObject> materialPlanMap = getMaterialPlan(orgMaterialMap);

		Map<Long, DynamicObject> orderEntryMap = new HashMap<Long, DynamicObject>(16);
		// Order entries are needed only by added entries; when there are none, the map stays
		// empty. The F7 entity is pom_mftorder_f7 for a pom_mftstock target and om_mftorder_f7 for
		// any other target.
		if (!orderEntryIdSet.isEmpty()) {
			String orderEntryF7 =
					"pom_mftstock".equals(entityName) ? "pom_mftorder_f7" : "om_mftorder_f7";
			DynamicObject[] orderEntrys = BusinessDataServiceHelper.load(orderEntryIdSet.toArray(),
					EntityMetadataCache.getDataEntityType(orderEntryF7));
			orderEntryMap = convertToMap(orderEntrys);
		}

		// dealStock must run before resetResult, so that the bills swapped in by resetResult
		// already hold the merged entries.
		dealStock(e, entityName, stockMap, billDataEntitys, manftechMap, bomEntryMap, materialMftMap, materialPlanMap,
				orderEntryMap);

		resetResult(e, entityName, stockMap, billDataEntitys);
	}

	/**
	 * Loads plan data once per org for that org's material master ids and flattens the results
	 * into one map. An org whose lookup returns null or empty adds nothing, and null or empty
	 * input returns an empty map.
	 */
	private Map<String, DynamicObject> getMaterialPlan(Map<Long, Set<Long>> orgMaterialMap) {
		Map<String, DynamicObject> mpMap = new HashMap<String, DynamicObject>(16);
		if (orgMaterialMap == null || orgMaterialMap.isEmpty()) {
			return mpMap;
		}
		for (Map.Entry<Long, Set<Long>> entrys : orgMaterialMap.entrySet()) {
			Long orgId = entrys.getKey();
			Set<Long> materialIdset = entrys.getValue();
			Map<Object, DynamicObject> mp = MaterialPlanQueryHelper.getDataCacheByMaterialSet(materialIdset, orgId);
			if (mp == null || mp.isEmpty()) {
				continue;
			}
			for (Map.Entry<Object, DynamicObject> mps : mp.entrySet()) {
				// Key example: org 100 and material 2001 give "100_2001". initStockEntry builds
				// the same key from the reloaded bill's org and the entry's material master id.
				mpMap.put(String.valueOf(orgId) + "_" + String.valueOf(mps.getKey()), mps.getValue());
			}
		}
		return mpMap;
	}

	/**
	 * Keys each object by its id, and a repeated id keeps the later object. Order entries are
	 * mapped this way too.
	 */
	private Map<Long, DynamicObject> convertToMap(DynamicObject[] stocks) {
		Map<Long, DynamicObject> stockMap = new HashMap<Long, DynamicObject>(stocks.length);
		for (DynamicObject dy : stocks) {
			stockMap.put(dy.getLong("id"), dy);
		}
		return stockMap;
	}

	/**
	 * 数据包重置为重新查询出来的生领料清单
	 * 
	 * @param e
	 * @param entityName
	 */
	public void resetResult(AfterConvertEventArgs e, String entityName, Map<Long, DynamicObject> stockMap,
			ExtendedDataEntity[] billDataEntitys) {
		// Replaces each converted data entity with the reloaded stock bill it came from, so the
		// bills edited by dealStock are what the conversion returns.
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			DynamicObject stockBill = billDataEntity.getDataEntity();

			DynamicObjectCollection coll = stockBill.getDynamicObjectCollection("stockentry");
			// The source bill is taken from the first entry only. Each converted bill therefore
			// needs at least one entry, since get(0) fails on an empty collection, and its entries
			// are expected to share that srcbillid.
			Long stockId = coll.get(0).getLong("srcbillid");
			DynamicObject newStockBill = stockMap.get(stockId);
			billDataEntity.setDataEntity(newStockBill);
		}
	}

	/**
	 * 通过分录ID获取分录
	 * 
	 * @param stock
	 * @param stockEntryId
	 * @return
	 */
	public DynamicObject getStockEntry(DynamicObject stock, Long stockEntryId) {
		// Searches the entries one by one for the primary key; returns null when no entry of the
		// bill has that id.
		DynamicObjectCollection coll = stock.getDynamicObjectCollection("stockentry");
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject entry = coll.get(i);

			if (((Long) entry.getPkValue()).equals(stockEntryId)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * 添加分录
	 * 
	 * @param stock
	 * @return
	 */
	public DynamicObject addStockEntry(DynamicObject stock) {

		// Creates an empty entry of the collection's own type and gives it a primary key from the
		// sequence of the entry type's database route. It then appends the entry with the next seq
		// and marks it with source type "A".
		DynamicObjectCollection coll = stock.getDynamicObjectCollection("stockentry");
		DynamicObjectType dynamicObjectType = coll.getDynamicObjectType();
		DynamicObject stockEntry = (DynamicObject) dynamicObjectType.createInstance();
		// seq is computed before the add, so a bill with 3 entries gets a new entry with seq 4.
		int seq = coll.size() + 1;

		// 设置分录主键
		IDataEntityType type = stockEntry.getDataEntityType();
		DBRoute rt = new DBRoute(type.getDBRouteKey());
		SequenceReader seqReader = new SequenceReader(rt);
		seqReader.autoSetPrimaryKey(new DynamicObject[] {stockEntry}, type);

		stockEntry.set("seq", seq);
		stockEntry.set("sourcetype", "A");
		coll.add(stockEntry);
		return stockEntry;
	}

	/**
	 * An entry counts as added when its entrychangetype is "A"; any other value is treated as a
	 * change to an existing entry.
	 */
	private boolean isAdd(DynamicObject oldStockBillEntry) {
		return "A".equals(oldStockBillEntry.getString("entrychangetype"));
	}

	/**
	 * Merges every converted entry into its reloaded bill. Added entries are appended and changed
	 * entries are matched by id. Each entry gets the converted field values and is then
	 * initialised. Bill-level fixes for parents, use ratio and replacement run once after the
	 * loop.
	 */
	public void dealStock(AfterConvertEventArgs e, String entityName, Map<Long, DynamicObject> stockMap,
			ExtendedDataEntity[] billDataEntitys, Map<String, DynamicObject> manftechMap,
			Map<Long, DynamicObject> bomEntryMap, Map<Object, DynamicObject> materialMftMap,
			Map<String, DynamicObject> materialPlanMap, Map<Long, DynamicObject> orderEntryMap) {

		// Identity and position fields such as id, srcbillid and seq are in the no-update set, so
		// copying converted values never moves or re-keys a matched entry.
		Set<String> notUpdateFieldSet = getNoUpdateFieldSet(entityName);
		Set<String> updateQtyFieldSet = getUpdateQtyFields(entityName);

		List<DynamicObject> addStockList = new ArrayList<>(16);
		List<DynamicObject> addStockEntryList = new ArrayList<>(16);
		List<DynamicObject> repStockList = new ArrayList<>(16);
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {

			DynamicObject oldStockBill = billDataEntity.getDataEntity();

			DynamicObjectCollection oldStockEntryColl = oldStockBill.getDynamicObjectCollection("stockentry");
			for (int i = 0; i < oldStockEntryColl.size(); i++) {
				DynamicObject oldStockBillEntry = oldStockEntryColl.get(i);

				Long stockId = oldStockBillEntry.getLong("srcbillid");
				Long stockEntryId = oldStockBillEntry.getLong("srcbillentryid");
				DynamicObject newStockBill = stockMap.get(stockId);

				DynamicObject newStockEntry = null;
				boolean isAdd = isAdd(oldStockBillEntry);
				if (isAdd) {
					// An added entry is appended to the reloaded bill with a newly allocated id.
					newStockEntry = addStockEntry(newStockBill);

					// With no source entry id (null or 0), the entry is brand new, so it and its
					// bill are collected to get a parent entry after the loop. With a source entry
					// id, that id and the converted parent entry id replace the allocated values.
					if (stockEntryId == null || stockEntryId.equals(0l)) {
						// 收集新增分录和对应清单，设置上父项信息
						BotpConvertUtils.addList(addStockEntryList, newStockEntry);
						BotpConvertUtils.addList(addStockList, newStockBill);
					} else {
						newStockEntry.set("id", stockEntryId);
						newStockEntry.set("pstockentryid", oldStockBillEntry.get("pstockentryid"));
					}

				} else {
					// For a changed entry, the matching entry of the reloaded bill is found by
					// srcbillentryid.
					newStockEntry = getStockEntry(newStockBill, stockEntryId);
				}

				// Copies the converted field values onto the target entry, leaving out
				// notUpdateFieldSet and handing the quantity fields over separately.
				BotpConvertUtils.convertEntry(oldStockBillEntry, newStockEntry, notUpdateFieldSet, updateQtyFieldSet);

				// Runs after the copy. For added entries, the BOM-derived values overwrite copied
				// ones, and the final quantity recalculation sees the copied issue quantities.
				initStockEntry(newStockBill, newStockEntry, isAdd, manftechMap, bomEntryMap, materialMftMap,
						materialPlanMap, orderEntryMap);

				// Every bill that is touched goes to repStockList for the replacement update after
				// the loop.
				BotpConvertUtils.addList(repStockList, newStockBill);
			}
		}

		// 新增分录设置父项分录
		if (!addStockList.isEmpty()) {
			// Runs once, for all collected bills and new entries, after every entry has been
			// merged.
			CreateStockByBomUtils.setParentEntryId(addStockList, addStockEntryList);


			//计算用量
			boolean enableNewUseratio =
					Boolean.parseBoolean(ManuSysParameterUtil.getParamCacheVal("mmcconfig", "stock_enableNewUseratio", "false"));
			// Boolean.parseBoolean yields true only for the text "true" (any case); any other
			// parameter value leaves use ratios as they are.
			if (enableNewUseratio) {
				CreateStockByBomUtils.setUseRatioByFatherMaterial(addStockList);
			}
		}

		// 更新替代相关信息
		if (!repStockList.isEmpty()) {
			// Step flags and replacement group ids are refreshed for every bill that had an entry
			// merged, whether added or changed.
			CreateStockUtils.setIsStep(repStockList);
			MPDMMftGenStocksUtils.updateRepPid(repStockList);
		}

	}

	public DynamicObject findOrderEntry(DynamicObject newStock, DynamicObject[] orderEntrys) {
		return null;
	}

	/**
	 * 不需要更新的值
	 * 
	 * @param entityName
	 * @return
	 */
	public Set<String> getNoUpdateFieldSet(String entityName) {
		// Starts from the configured no-update fields for the entity and adds the identity and
		// position fields, which must keep the reloaded entry's values.
		Set<String> fieldSet = BotpConvertUtils.getConfigNoUpdateFieldSet(entityName);
		Set<String> noUpdateFields = new HashSet<>(16);
		fieldSet.add("id");
		fieldSet.add("srcbillentryid");
		fieldSet.add("srcbillid");
		fieldSet.add("pstockentryid");
		fieldSet.add("seq");

		return fieldSet;
	}

	/**
	 * These six quantity fields are handed to BotpConvertUtils.convertEntry together with the
	 * no-update set.
	 */
	public Set<String> getUpdateQtyFields(String entityName) {
		Set<String> fieldSet = new HashSet<>(16);
		fieldSet.add("qtynumerator");
		fieldSet.add("qtydenominator");
		fieldSet.add("fixscrap");
		fieldSet.add("scraprate");
		fieldSet.add("standqty");
		fieldSet.add("demandqty");

		return fieldSet;
	}

	/**
	 * 初始化分录字段
	 * 
	 * @param newStock
	 * @param stockEntry
	 * @param isAdd
	 * @param manftechMap
	 * @param bomEntryMap
	 * @param materialMftMap
	 * @param materialPlanMap
	 * @param orderEntryMap
	 */
	public void initStockEntry(DynamicObject newStock, DynamicObject stockEntry, boolean isAdd,
			Map<String, DynamicObject> manftechMap, Map<Long, DynamicObject> bomEntryMap,
			Map<Object, DynamicObject> materialMftMap, Map<String, DynamicObject> materialPlanMap,
			Map<Long, DynamicObject> orderEntryMap) {
		DynamicObject materialmftInfo = null;
		// For changed entries, only setOtherProperties, the manftech update and reCalQty apply.
		// The block below fills added entries from BOM, order, transaction type and material data.
		Long materialMftId = stockEntry.getDynamicObject("materialid").getLong("id");
		materialmftInfo = materialMftMap.get(materialMftId);

		if (isAdd) {

			Long bomEntryId = stockEntry.getLong("bomentryid");
			Long materialMasterId = stockEntry.getDynamicObject("materielmasterid").getLong("id");
			DynamicObject bomEntry = bomEntryMap.get(bomEntryId);
			DynamicObject org = newStock.getDynamicObject("org");

			// The bill's transaction type is replaced by its cached full record, whose loss,
			// material source and backflush settings are read below.
			DynamicObject transactproduct = TransactionTypeQueryHelper.getDataCacheByID(
					newStock.getDynamicObject("transactiontypeid").getPkValue());
			newStock.set("transactiontypeid", transactproduct);

			// Same "org_material" key as built in getMaterialPlan; a missing entry leaves
			// orgMaterialPlanInfo null.
			DynamicObject orgMaterialPlanInfo =
					materialPlanMap.get(String.valueOf(org.getPkValue()) + "_" + String.valueOf(materialMasterId));
			OrderBaseData baseData =createOrderBaseData(materialmftInfo, orgMaterialPlanInfo, bomEntry, newStock);

			// 子项属性通过bom分录带出
			stockEntry.set("leadtime", bomEntry.get("entryleadtime"));
			// A configured code already copied from the change entry is kept; the BOM value is
			// used only when none is set.
			if (stockEntry.get("entryconfiguredcode") == null) {
				stockEntry.set("entryconfiguredcode", bomEntry.get("entryconfiguredcode"));
			}
			// Looked up by the reloaded bill's order entry id, which afterConvert collected from
			// the added entries.
			DynamicObject orderEntry = orderEntryMap.get(newStock.getDynamicObject("orderentryid").getPkValue());

			Date planbegintime = orderEntry.getDate("planbegintime");
			Date planendtime = orderEntry.getDate("planendtime");
			// The demand date is derived from the order entry's planned begin and end times for
			// this org.
			stockEntry.set("demanddate",
					CreateStockByBomUtils.getDemandDate(org, planbegintime, stockEntry, planendtime));

			// 事务类型相关属性
			boolean isconsiderloss = false;
			// Defaults used when the transaction type is missing: no loss, material source "A" and
			// no backflush time.
			String materialsource = "A";
			Object backflushtime = null;
			if (transactproduct != null) {
				isconsiderloss = transactproduct.getBoolean("isconsiderloss");
				materialsource = transactproduct.getString("materialsource");
				backflushtime = transactproduct.get("backflushtime");
			}
			// Material source "B" takes warehouse data from the material's manufacturing info; any
			// other source takes it from the BOM entry.
			if ("B".equals(materialsource)) {
				CreateStockUtils.setStockEntryByMftInfoExPandWarehouse(stockEntry, materialmftInfo, orderEntry, null,
						org.getLong("id"));
			} else {
				CreateStockUtils.setStockEntryByBomInfoExPandWarehouse(stockEntry, bomEntry, orderEntry, null,
						org.getLong("id"));
			}
			// 根据计划范围设置仓库
			if (orderEntry.containsProperty("manuversion")) {
				// Only order entity types that have a manuversion property go through the
				// plan-scope warehouse rule.
				PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org,
						materialmftInfo, bomEntry);
			}

			// The transaction type's backflush time is kept only when the entry's isbackflush is
			// "B"; otherwise it is cleared.
			if ("B".equals(stockEntry.get("isbackflush"))) {
				stockEntry.set("backflushtime", backflushtime);
			} else {
				stockEntry.set("backflushtime", null);
			}
			// 供应方式 供应商 生产组织
			stockEntry.set("supplymode", bomEntry.get("entryownertype"));
			stockEntry.set("supplierid", bomEntry.get("entryowner"));
			// When the BOM owner type is bos_org and a supply org is set, the supplier becomes the
			// value getSupplyByBaseData returns for that org from baseData's supply infos,
			// replacing the raw owner.
			if ("bos_org".equals(bomEntry.get("entryownertype"))) {
				DynamicObject orgfield = (DynamicObject) bomEntry.get("entrysupplyorg");
				if (orgfield != null) {
					Long orgfieldId = (Long) orgfield.getPkValue();
					stockEntry.set("supplierid", CreateStockByBomUtils.getSupplyByBaseData(baseData, orgfieldId));
				}
			}

			// 扩展插件
			Map<String, DynamicObject> expandConfigMap = baseData.getExpandConfigMap();
			// The extension is looked up under this key in baseData's expand config map; a missing
			// config or an empty classpath skips it.
			DynamicObject expandConfig = expandConfigMap.get("ICreateStockExpandPlugin.setStockEntryByChild");
			// The extension class is loaded from its classpath. A class that cannot be loaded or
			// instantiated is logged and skipped, and the entry keeps its values.
			if (expandConfig == null || "".equals(expandConfig.getString("classpath"))) {
				// ignore
			} else {
				try {
					@SuppressWarnings("rawtypes")
					Class clazz = Class.forName(expandConfig.getString("classpath"));
					ICreateStockExpandPlugin newInstance = (ICreateStockExpandPlugin) clazz.newInstance();
					newInstance.setStockEntryByChild(stockEntry, newStock);
				} catch (ReflectiveOperationException | ClassCastException e) {
					logger.error("组件清单找不到实现类", e);
				}
			}

			// For stock allotment, the out org, warehouse and location first take the values set
			// so far. getDymId returns their ids as text, which is parsed to long here.
			if (stockEntry.getBoolean("isstockallot")) {
				stockEntry.set("outorgunitid_id",
						Long.parseLong(CreateStockByBomUtils.getDymId(stockEntry, "supplyorgid")));
				stockEntry.set("outwarehouseid_id",
						Long.parseLong(CreateStockByBomUtils.getDymId(stockEntry, "warehouseid")));
				stockEntry.set("outlocation_id",
						Long.parseLong(CreateStockByBomUtils.getDymId(stockEntry, "location")));
			}

			// The main supply org, warehouse and location are then reset from the material (source
			// "B") or from the BOM entry, so the out fields keep the earlier values.
			if (stockEntry.getBoolean("isstockallot")) {
				if ("B".equals(materialsource)) {
					stockEntry.set("supplyorgid", materialmftInfo.getDynamicObject("supplyorgunitid"));
					stockEntry.set("warehouseid", materialmftInfo.get("warehouse"));
					stockEntry.set("location", materialmftInfo.get("location"));
				} else {
					stockEntry.set("supplyorgid", bomEntry.getDynamicObject("entrysupplyorg"));
					stockEntry.set("warehouseid", bomEntry.get("entrywarehouse"));
					stockEntry.set("location", bomEntry.get("entrylocation"));
				}
			}

			stockEntry.set("isbomextend", Boolean.TRUE);

			DynamicObject entryunit = MPDMMftGenStocksUtils.getEntryUnit(bomEntry,materialmftInfo);
			// 单位、物料
			stockEntry.set("materialunitid", entryunit);
			stockEntry.set("materialid", materialmftInfo);
			stockEntry.set("materielmasterid", materialmftInfo.getDynamicObject("masterid"));
			// 使用比例
			stockEntry.set("useratio", 0);
			// The defaults, use ratio 0 and pid 1, stay for a BOM entry that takes part in
			// replacement; an entry that is not replaced gets 100 and pid 0.
			stockEntry.set("pid", 1l);

			if (!bomEntry.getBoolean("entryisreplace")) {
				stockEntry.set("useratio", 100);
				stockEntry.set("pid", 0l);
			}
			// 标准用量
			stockEntry.set("standqty", MPDMMftGenStocksUtils.getStandQty(bomEntry, orderEntry, stockEntry));

			// 损耗率计算方式
			String wastagerateformula = "B";
			// Loss formula: the org's plan value stored in baseData wins. Without one, the formula
			// is "B" when the transaction type considers loss and empty when it does not.
			String orgMasterWast = baseData.getOrgMasterWast(org.getLong("id"), materialMasterId);
			if (orgMasterWast != null) {
				wastagerateformula = orgMasterWast;
			} else if (!isconsiderloss) {
				wastagerateformula = "";
			}
			stockEntry.set("wastagerateformula", wastagerateformula);

			// 需求数量
			stockEntry.set("demandqty",
					MPDMMftGenStocksUtils.getDemandQty(bomEntry, isconsiderloss, stockEntry, wastagerateformula));

			// 组件版本从bom
			stockEntry.set("bomreversion", bomEntry.getDynamicObject("entryversion"));
			// 属性从bom
			stockEntry.set("childauxpropertyid", bomEntry.get("entryauxproperty"));
			stockEntry.set("bomentryid", bomEntry.getPkValue());
			// 工序号，工序行号 从bom带出
			stockEntry.set("oprno", bomEntry.get("entryoperationnumber"));
			stockEntry.set("processseq", bomEntry.get("entryprocessseq"));

			// 可发数量
			stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
			// 计算应发量
			stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
			// 替换优先级
			stockEntry.set("priority", bomEntry.get("reppriority"));
			// 是否为替代主项（从BOM带出）
			stockEntry.set("ismainreplace", bomEntry.get("entryisreplaceplanmm"));
			// 可替换方案
			stockEntry.set("replaceplan", bomEntry.get("entryreplaceplan"));

			stockEntry.set("sourcetype", "A");

			// 是否跳层
			if (hasProperties(stockEntry, "isjumplevel")) {
				// Jump level is set only when the entry type has that property, and a jump-level
				// entry gets issue mode "C".
				stockEntry.set("isjumplevel", bomEntry.get("entryisjumplevel"));
				if (stockEntry.getBoolean("isjumplevel")) {
					// 如果跳层，清单中的发料方式设置为指定
					stockEntry.set("issuemode", "C");
				}
			}

			// 父项物料和子bom
			Object bomParent = bomEntry.getParent();
			// The BOM entry's parent is the BOM header. The header becomes the child BOM and its
			// material becomes the parent material, each only when the entry type has that field.
			if (bomParent != null) {
				DynamicObject childBom = (DynamicObject) bomParent;
				if (hasProperties(stockEntry, "childbomid")) {
					stockEntry.set("childbomid", childBom);
				}
				if (hasProperties(stockEntry, "parentmaterial")) {
					stockEntry.set("parentmaterial", childBom.get("material"));
				}
			}
			// 领料地点、实际领料地点

			if (stockEntry.getBoolean("isstockallot")) {
				// Stock allotment entries get their warehouse set once more from the org and the
				// order entry, after all BOM values are in place.
				MPDMMftGenStocksUtils.setStockEntryWarehouse(org, stockEntry, orderEntry, null);
			}
		}

		// 从物料带出超领、短缺控制
		if(materialmftInfo != null) {
		setOtherProperties(materialmftInfo, stockEntry);
		}

		// The manftech data is matched by the bill's order entry id.
		updateMftStockEntry(newStock, stockEntry, manftechMap);
		// Runs last and overwrites unissueqty and cansendqty, so those two always come from its
		// formula.
		reCalQty(stockEntry);
	}

	/**
	 * 重新计算超领、短缺控制数量
	 * 
	 * @param materialmftInfo
	 * @param stockEntry
	 */
	private void setOtherProperties(DynamicObject materialmftInfo, DynamicObject stockEntry) {
		// A null isquotacontrol counts as false. With quota control, over-issue control is "B" and
		// the upper and lower limits come from the material as percentages.
		Boolean isquotacontrol =
				materialmftInfo.get("isquotacontrol") == null ? false : materialmftInfo.getBoolean("isquotacontrol");
		if (isquotacontrol) {
			stockEntry.set("overissuecontrl", "B");
			stockEntry.set("issinhighlimit", materialmftInfo.get("issinhighlimit"));
			// Example: demandqty 100 and an upper limit of 10 give 10/100 = 0.1000 (4 places, half
			// up), so extraratioqty is 100 × 1.1000 = 110.0000.
			stockEntry.set("extraratioqty",
					(stockEntry.getBigDecimal("demandqty"))
							.multiply((BigDecimal.ONE.add(materialmftInfo.getBigDecimal("issinhighlimit")
									.divide(BigDecimal.valueOf(100l), 4, RoundingMode.HALF_UP)))));
			stockEntry.set("issinlowlimit", materialmftInfo.get("issinlowlimit"));
			BigDecimal fixscrap  = stockEntry.getBigDecimal("fixscrap");
			fixscrap = fixscrap == null ? BigDecimal.ZERO : fixscrap;
			BigDecimal lowlimitPercent = materialmftInfo.getBigDecimal("issinlowlimit")
					.divide(BigDecimal.valueOf(100l), 4, RoundingMode.HALF_UP);
			// Fixed scrap is excluded from the lower-limit cut and then added back. Example:
			// demandqty 100, fixscrap 2 and lower limit 5 give (100 − 2) × 0.95 + 2 = 95.1. A null
			// fixscrap counts as 0.
			stockEntry.set("lackraitioqty", stockEntry.getBigDecimal("demandqty").subtract(fixscrap)
					.multiply((BigDecimal.ONE.subtract(lowlimitPercent))).add(fixscrap));
		} else {
			// Without quota control, both limit quantities equal demandqty and the control is "A".
			stockEntry.set("overissuecontrl", "A");
			stockEntry.set("extraratioqty", stockEntry.get("demandqty"));
			stockEntry.set("lackraitioqty", stockEntry.get("demandqty"));

		}
	}

	/**
	 * Checks the entity type's property map, so a field missing from a target type is skipped
	 * instead of set.
	 */
	private boolean hasProperties(DynamicObject data, String propertiesNumber) {
		return data.getDataEntityType().getProperties().containsKey(propertiesNumber);
	}

	/**
	 * The quantity issued so far is actissueqty − rejectedqty + feedingqty.
	 */
	private void reCalQty(DynamicObject stockBillEntry) {
		BigDecimal actissueqty = stockBillEntry.getBigDecimal("actissueqty");
		BigDecimal rejectedqty = stockBillEntry.getBigDecimal("rejectedqty");
		BigDecimal feedingqty = stockBillEntry.getBigDecimal("feedingqty");
		BigDecimal demandqty = stockBillEntry.getBigDecimal("demandqty");
		BigDecimal extraratioqty = stockBillEntry.getBigDecimal("extraratioqty");
		// Example: 30 issued, 5 rejected and 0 fed give 25. With demandqty 100, unissueqty is 75,
		// and with extraratioqty 110, cansendqty is 85.
		BigDecimal calQty = actissueqty.subtract(rejectedqty).add(feedingqty);
		stockBillEntry.set("unissueqty", demandqty.subtract(calQty));
		// cansendqty is floored at 0: extraratioqty 20 with 25 issued gives 0. unissueqty has no
		// floor and goes negative when the issued quantity exceeds demand.
		stockBillEntry.set("cansendqty",
				extraratioqty.subtract(calQty).compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO
						: extraratioqty.subtract(calQty));
		return;
	}

	private void updateMftStockEntry(DynamicObject stock, DynamicObject stockEntry,
			Map<String, DynamicObject> manftechMap) {
		// Keyed by the order entry id as text, which matches the keys built in getManftechMap.
		// With no match, the entry is left as is.
		DynamicObject manftech = manftechMap.get(stock.getDynamicObject("orderentryid").getPkValue().toString());
		if (manftech != null) {
			MPDMMftGenStocksUtils.updateMftStockEntry(stockEntry, manftech);
		}
	}

	/**
	 * Collects the order entry ids of the reloaded bills, skipping bills without one, then loads
	 * in a single query the manftech records whose mftentryseq is among them.
	 */
	private Map<String, DynamicObject> getManftechMap(DynamicObject[] stocks, String stockName) {

		Map<String, DynamicObject> manftechMap = new HashMap<>(16);
		Set<Long> orderEntryList = new HashSet<>();
		for (int i = 0; i < stocks.length; i++) {
			DynamicObject stock = stocks[i];
			DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
			if (orderEntry != null)
				orderEntryList.add((Long) orderEntry.getPkValue());

		}
		// The entity name comes from StockChangeUtils for the target stock entity, and the
		// selected properties come from MPDMMftGenStocksUtils.
		DynamicObject[] manftechDyms = BusinessDataServiceHelper.load(
				StockChangeUtils.getEntityName(EntityNameUtils.STOCK, 2, stockName),
				MPDMMftGenStocksUtils.manftechSelectProperties().toString(),
				new QFilter[] {new QFilter("mftentryseq", "in", orderEntryList)});

		for (DynamicObject manftechDym : manftechDyms) {
			// Keyed by the mftentryseq id as text; a second record for the same order entry
			// replaces the first.
			manftechMap.put(manftechDym.getDynamicObject("mftentryseq").getPkValue().toString(), manftechDym);
		}
		return manftechMap;

	}

	/**
	 * 构建OrderBaseData
	 * 
	 * @param materialmftInfo
	 * @param orgMaterialPlanInfo
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private OrderBaseData createOrderBaseData(DynamicObject materialmftInfo, DynamicObject orgMaterialPlanInfo,
			DynamicObject bomEntry, DynamicObject stock) {
		// Builds base data for one entry: supply infos first, then the org's loss-formula map.
		OrderBaseData baseData = new OrderBaseData();
		setSupplyInfos(baseData, materialmftInfo, orgMaterialPlanInfo, bomEntry, stock);

		Map<Long, Object> orgMasterWastMap = baseData.getOrgMasterWastMap();

		Long orgId = stock.getDynamicObject("org").getLong("id");
		// The org's value is a map from material master id to formula. The cast is unchecked
		// because the outer map holds Object values.
		Map<Long, String> masterWastagerateformulaMap = (Map<Long, String>) orgMasterWastMap.get(orgId);
		if (masterWastagerateformulaMap == null) {
			masterWastagerateformulaMap = new HashMap<>(16);
		}
		// Without plan data no formula is added for this material, so getOrgMasterWast falls back
		// as described in initStockEntry.
		if (orgMaterialPlanInfo != null) {
			masterWastagerateformulaMap.put(materialmftInfo.getDynamicObject("masterid").getLong("id"),
					orgMaterialPlanInfo.getString("wastagerateformula"));
		}
		orgMasterWastMap.put(orgId, masterWastagerateformulaMap);
		baseData.setOrgMasterWastMap(orgMasterWastMap);
		return baseData;
	}

	/**
	 * 设置供应相关的基础数据
	 * 
	 * @param baseData
	 * @param materialmftInfo
	 * @param orgMaterialPlanInfo
	 */
	private void setSupplyInfos(OrderBaseData baseData, DynamicObject materialmftInfo,
			DynamicObject orgMaterialPlanInfo, DynamicObject bomEntry, DynamicObject stock) {

		// Builds a batch request with a single key for the default supplier lookup that considers
		// internal assistance. Materials whose inventory info source is "A" skip the lookup and
		// get null supply infos.
		Map<String, LinkedList<Object>> params = new HashMap<>(16);

		// The source defaults to "D" when the material info or its invinfosrc value is missing.
		String invinfosrc = "D";
		if (materialmftInfo != null) {
			invinfosrc = materialmftInfo.get("invinfosrc") == null ? "D" : materialmftInfo.getString("invinfosrc");
		}

		if (!StringUtils.equals("A", invinfosrc)) {

			DynamicObject orderEntry = stock.getDynamicObject("orderentryid");

			DynamicObject manuVersiontInfo = null;
			// 订单可能没有生产版本属性
			if (orderEntry.containsProperty("manuversion"))
				manuVersiontInfo = orderEntry.getDynamicObject("manuversion");
			DynamicObject org = stock.getDynamicObject("org");

			DynamicObject inter_assist_type = null;

			// A missing material or production version counts as id 0 in the key.
			Long entrymaterialId = materialmftInfo == null ? 0 : materialmftInfo.getLong("id");

			long manuVersionId = manuVersiontInfo == null ? 0 : manuVersiontInfo.getLong("id");

			StringBuilder keystr = new StringBuilder(150);
			// The key joins material id, org id and version id with no separator, so material 101,
			// org 5 and no version give "10150".
			keystr.append(entrymaterialId).append(org.getPkValue()).append(manuVersionId);

			LinkedList<Object> param =
					params.computeIfAbsent(keystr.toString(), k -> new LinkedList<Object>());

			// Values are queued in a fixed order: BOM entry, material, org, inter-assist type
			// (null here) and production version.
			param.add(bomEntry);
			param.add(materialmftInfo);
			param.add(org);
			param.add(inter_assist_type);
			param.add(manuVersiontInfo);
		}

		Map<String, Map<String, Long>> supplyInfos = null;
		// Runs only when a request was built, and logs the time the batch call took.
		if (params.size() > 0) {
			Long startdate = System.currentTimeMillis();
			logger.info(
					"开始调用批量获取默认的供货信息考虑内协 CreateStockByBomUtils.expandBomStocks PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist");
			supplyInfos =
					PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist(params);
			logger.info(
					"生成组件清单：开始调用批量获取默认的供货信息考虑内协 CreateStockByBomUtils.expandBomStocks PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist cost:"
							+ (System.currentTimeMillis() - startdate));
			params.clear();
			params = null;
		}
		// When the lookup was skipped, null supply infos are stored as well.
		baseData.setSupplyInfos(supplyInfos);
	}


}
