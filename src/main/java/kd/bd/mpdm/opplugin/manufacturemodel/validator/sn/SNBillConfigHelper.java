/*
 * Static readers that turn serial-number configuration records into plain Java collections and
 * strings. Dimension and uniqueness settings come from the bd_sndimension entity, either loaded
 * from cache or queried. Bill rule settings are read from a configuration DynamicObject that the
 * caller passes in, so those methods read no storage. Several fields store lists as comma-wrapped
 * strings. These are parsed by dropping the first and last character and splitting on commas.
 * Material lookups query bd_materialinventoryinfo to resolve a master id or to pick a
 * serial-enabled inventory record for an organization.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator.sn;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class SNBillConfigHelper {

	/**
	 * Range value treated the same as an empty one. It is matched by exact string equality, so the
	 * surrounding commas are part of the value.
	 */
	private static String GLOBAL_UNIQUE_VAL = ",0,";

	/**
	 * 集合中的是配置的「序列号号码」维度的唯一性范围的所有值。未配置或全局唯一时返回空集合
	 */
	@SdkDeprecated
	public static Set<String> getSnUnqctrl() {
		// Loads the single SNUMBER dimension record from cache. The result is used without a null
		// check, so the code assumes that record exists.
		DynamicObject snumberCfg = BusinessDataServiceHelper.loadSingleFromCache("bd_sndimension",
				new QFilter("number", "=", "SNUMBER").toArray());
		String sncheckrange = snumberCfg.getString("sncheckrange");
		if (sncheckrange == null || sncheckrange.isEmpty() || GLOBAL_UNIQUE_VAL.equals(sncheckrange)) {// 未配置或全局唯一
			return Collections.emptySet();
		}
		// For example, ",1,3," becomes {"1","3"}. A repeated value collapses into one set element.
		return new HashSet<>(
				Arrays.asList(sncheckrange.substring(1, sncheckrange.length() - 1).split(",")));// 去掉前后各一个的逗号
	}

	/**
	 * 获取系统配置的序列号维度(不包含默认的序列号号码维度)，包含是否启用、关联字段、生效单位范围
	 * 
	 * @return key1:序列号sn维度的序号； <br>
	 *         key2:sn维度的基础属性，如id、name、relcolumn； <br>
	 *         key3:sn唯一性校验方式，即生效范围<br>
	 *         key为relcolumn时，value可能的值包括：非物料、核算组织、物料名称、生产批号
	 */
	@SdkDeprecated
	public static Map<Integer, Map<String, Object>> getSndims() {
		// Enabled dimensions other than SNUMBER, ordered by id. Sequence numbers therefore follow
		// id order.
		DynamicObjectCollection dimobjs = QueryServiceHelper.query("bd_sndimension",
				"id" + "," + "name"
						+ "," + "sncheckrange"
						+ "," + "relcolumn",
				new QFilter("number", "!=", "SNUMBER")
						.and("enable", "=", Boolean.TRUE).toArray(),// 不包含序列号号码维度
				"id");
		if (dimobjs.isEmpty()) {
			return Collections.emptyMap();
		}
		// LinkedHashMap keeps the id order during iteration, so BillSNRelationHelper appends dim1,
		// dim2 and so on in that order.
		Map<Integer, Map<String, Object>> dims = new LinkedHashMap<>(dimobjs.size());// key:序号,value:sn维度的基础属性，如id、name、relcolumn、sncheckrange
		// Sequence numbers are positions among the returned rows, starting at 1, not stored
		// values. Enabling or disabling one dimension shifts the numbers of the dimensions after
		// it.
		int index = 1;
		for (DynamicObject dimobj : dimobjs) {
			Integer seq = index;
			Long id = dimobj.getLong("id");
			String name = dimobj.getString("name");
			// relcolumn值的格式有3种情况：非物料/核算组织，entryentity.material;物料名称
			// material;生产批号entryentity.material.lotnumber;
			String relcolumn = dimobj.getString("relcolumn").replaceFirst("entryentity.", "");

			Map<String, Object> dimcfgs = new HashMap<>(4);// sn维度的基础属性，如id、name、relcolumn
			dimcfgs.put("id", id);
			dimcfgs.put("name", name);
			dimcfgs.put("relcolumn", relcolumn);

			// Same range parsing as getSnUnqctrl. The stored set is empty when the range is unset
			// or equals the global marker.
			String sncheckrange = dimobj.getString("sncheckrange");
			Set<String> checkranges = null;// 唯一性范围
			if (sncheckrange == null || sncheckrange.isEmpty() || GLOBAL_UNIQUE_VAL.equals(sncheckrange)) {// 未配置或全局唯一
				checkranges = Collections.emptySet();
			} else {
				checkranges = new HashSet<>(Arrays.asList(sncheckrange.substring(1, sncheckrange.length() - 1)
						.split(",")));// 去掉前后各一个的逗号
			}
			dimcfgs.put("sncheckrange", checkranges);
			dims.put(seq, dimcfgs);
			index++;
		}
		return dims;
	}

	/**
	 * 解析单据过滤条件过滤条件
	 * 
	 * @param jsonCondition json格式的过滤条件
	 * @param billtype      单据标识
	 * @return 供Dataset使用的过滤条件
	 */
	@SdkDeprecated
	public static QFilter parseBillFilter(String jsonCondition, String billtype) {
		// Returns null, not a match-all filter, when there is no condition or no bill type, so
		// callers must handle null.
		if (jsonCondition == null || jsonCondition.isEmpty() || billtype == null) {
			return null;
		}
		// The JSON condition is deserialized, and FilterBuilder resolves its fields against the
		// bill type's metadata. buildFilter is called before getQFilter so that the QFilter is
		// produced from the condition.
		FilterCondition condition = SerializationUtils.fromJsonString(jsonCondition, FilterCondition.class);
		FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(billtype), condition);
		fb.buildFilter();
		return fb.getQFilter();
	}

	/**
	 * 获取序列号规则配置中指定操作相关的属性。这个方法封装了取值逻辑
	 * 
	 * @param cfg     序列号规则配置
	 * @param operate 操作类型
	 * @return key:invflu 库存处理方式, @see SNBillConfigConsts <br>
	 *         key:istran 是否虚单据<br>
	 *         key:snreqbill 必须序列号<br>
	 *         key:snstatus 指定操作下的序列号可用状态(为空表示任意允许) <br>
	 *         key:gensn 自动生成序列号<br>
	 *         key:allowempty 允许空序列号<br>
	 *         key:occupymove 自动分配序列号<br>
	 *         key:snservices 指定操作下的序列号服务(为空表示无)
	 */
	@SdkDeprecated
	public static Map<String, Object> getCfgOpeAttrMap(DynamicObject cfg, String operate) {
		if (cfg == null || operate == null) {
			return null;
		}
		// The header values below are copied whatever the operation is. Only the service list
		// depends on operate.
		Map<String, Object> opeAttrMap = new HashMap<>(7);
		opeAttrMap.put(SNBillConfigConsts.INVFLU, cfg.getString(SNBillConfigConsts.INVFLU));
		opeAttrMap.put(SNBillConfigConsts.ISTRAN, cfg.getBoolean(SNBillConfigConsts.ISTRAN));
		opeAttrMap.put(SNBillConfigConsts.SNREQBILL, cfg.getBoolean(SNBillConfigConsts.SNREQBILL));
		// Statuses come from the header field through getSnstatus, so they are the same for every
		// operation.
		opeAttrMap.put(SNBillConfigConsts.SNSTATUS, getSnstatus(cfg));
		opeAttrMap.put(SNBillConfigConsts.GENSN, cfg.getBoolean(SNBillConfigConsts.GENSN));
		opeAttrMap.put(SNBillConfigConsts.ALLOWEMPTY, cfg.getBoolean(SNBillConfigConsts.ALLOWEMPTY));
		opeAttrMap.put(SNBillConfigConsts.OCCUPYMOVE, cfg.getBoolean(SNBillConfigConsts.OCCUPYMOVE));

		DynamicObjectCollection entries = cfg.getDynamicObjectCollection(SNBillConfigConsts.OPERATEENTRY);
		String snservices = null;
		// Stays an empty list, meaning no services, when no operate entry matches or the matching
		// entry has no services.
		List<String> snServicesList = Collections.emptyList();
		// The first entry whose operate equals the argument wins, and later entries with the same
		// operate are ignored.
		for (DynamicObject entry : entries) {
			String cfgOperate = entry.getString(SNBillConfigConsts.OPERATE);
			if (cfgOperate.equals(operate)) {
				snservices = entry.getString(SNBillConfigConsts.SNSERVICES);
				if (snservices != null && !snservices.isEmpty()) {
					// For example, ",1," yields ["1"], the value of SNSERVICE_SUBMIT.
					// Arrays.asList returns a fixed-size list.
					snServicesList = Arrays.asList(
							snservices.substring(1, snservices.length() - 1).split(","));// 去掉前后各一个的逗号
				}
				break;
			}
		}
		opeAttrMap.put(SNBillConfigConsts.SNSERVICES, snServicesList);
		return opeAttrMap;
	}

	/**
	 * 获取序列号配置追踪字段配置。这个方法封装了对取值逻辑
	 * 
	 * @param cfg 序列号规则配置
	 * @return key:序列号追踪字段名称<br>
	 *         value:单据序列号追踪字段名称
	 */
	@SdkDeprecated
	public static LinkedHashMap<String, String> getSNTrackMaps(DynamicObject cfg) {
		if (cfg == null) {
			return null;
		}
		// The LinkedHashMap keeps the entry order. If a track column repeats, the last entry's
		// bill column is kept.
		DynamicObjectCollection entries = cfg.getDynamicObjectCollection(SNBillConfigConsts.SNTRACKENTRY);
		LinkedHashMap<String, String> maps = new LinkedHashMap<>(entries.size());
		for (DynamicObject entry : entries) {
			maps.put(entry.getString(SNBillConfigConsts.SNTRACKCOL),
					entry.getString(SNBillConfigConsts.SNTRACKSRCBILLCOL));
		}
		return maps;
	}
	
	/**
	 * 获取序列号配置追踪字段配置。这个方法封装了对取值逻辑
	 * 
	 * @param cfg 序列号规则配置
	 * @return key:序列号追踪字段名称<br>
	 *         value:<br>
	 *         <br>
	 *         key:sntrackcolno 序列号追踪字段编号<br>
	 *         key:sntracksrcbillcolno 单据序列号追踪字段编号<br>
	 *         
	 */
	@SdkDeprecated
	public static Map<String,Map<String,String>> getSNTrackColNames(DynamicObject cfg){
		if (cfg == null) {
			return null;
		}
		DynamicObjectCollection entries = cfg.getDynamicObjectCollection(SNBillConfigConsts.SNTRACKENTRY);
		// Keyed by track column. A repeated column is overwritten by the later entry, and unlike
		// getSNTrackMaps the key order is not kept.
		Map<String,Map<String,String>> maps = new HashMap<>(entries.size());
		for (DynamicObject entry : entries) {
			Map<String,String> names = new HashMap<>(2);
			names.put(SNBillConfigConsts.SNTRACKCOLNO, entry.getString(SNBillConfigConsts.SNTRACKCOLNO));
			names.put(SNBillConfigConsts.SNTRACKSRCBILLCOLNO, entry.getString(SNBillConfigConsts.SNTRACKSRCBILLCOLNO));
			maps.put(entry.getString(SNBillConfigConsts.SNTRACKCOL), names);
		}
		return maps;
	}

	/**
	 * 获取序列号配置值赋值配置。这个方法封装了对取值逻辑
	 * 
	 * @param cfg 序列号规则配置
	 * @return key:序列号字段名称<br>
	 *         value:单据序列号字段名称
	 */
	@SdkDeprecated
	public static Map<String, String> getSNTrackValMaps(DynamicObject cfg) {
		if (cfg == null) {
			return null;
		}
		DynamicObjectCollection entries = cfg.getDynamicObjectCollection(SNBillConfigConsts.SNTRKVALENTRY);
		// If a serial field repeats, the last entry's bill field wins.
		Map<String, String> maps = new HashMap<>(entries.size());
		for (DynamicObject entry : entries) {
			maps.put(entry.getString(SNBillConfigConsts.SNTRKVALCOL),
					entry.getString(SNBillConfigConsts.SNTRKVALSRCBILLCOL));
		}
		return maps;
	}
	
	/**
	 * 
	 * 获取序列号配置值赋值配置。这个方法封装了对取值逻辑
	 * 
	 * @param cfg 序列号规则配置
	 * @return key:序列号字段名称<br>
	 *         value:<br>
	 *         <br>
	 *         key:sntrkvalcolno 序列号字段编号<br>
	 *         key:sntrkvalsrcbillcolno 单据序列号字段编号<br>
	 */
	@SdkDeprecated
	public static Map<String, Map<String, String>> getSNTrackValColNames(DynamicObject cfg){
		if (cfg == null) {
			return null;
		}
		DynamicObjectCollection entries = cfg.getDynamicObjectCollection(SNBillConfigConsts.SNTRKVALENTRY);
		// Same keying as getSNTrackColNames, applied to the track-value entry.
		Map<String, Map<String, String>> maps = new HashMap<>(entries.size());
		for (DynamicObject entry : entries) {
			Map<String,String> names=new HashMap<>(2);
			names.put(SNBillConfigConsts.SNTRKVALCOLNO, entry.getString(SNBillConfigConsts.SNTRKVALCOLNO));
			names.put(SNBillConfigConsts.SNTRKVALSRCBILLCOLNO,entry.getString(SNBillConfigConsts.SNTRKVALSRCBILLCOLNO));
			maps.put(entry.getString(SNBillConfigConsts.SNTRKVALCOL), names);
		}
		return maps;
	}

	/**
	 * 序列号基本数量来源编码
	 */
	@SdkDeprecated
	public static String getSnBaseqtyCol(DynamicObject cfg) {
		if (cfg == null) {
			return null;
		}
		return cfg.getString(SNBillConfigConsts.SNBASEQTYCOL);
	}
	
	/**
	 * 物料模型编码
	 */
	@SdkDeprecated
	public static String getMaterialCol(DynamicObject cfg) {
		if (cfg == null) {
			return null;
		}
		return cfg.getString(SNBillConfigConsts.MATERIALCOL);
	}

	/**
	 * 序列号可用状态，为空表示不检查。这个方法封装了对取值逻辑
	 */
	public static Set<String> getSnstatus(DynamicObject cfg) {
		// A null config gives null, which differs from the empty set returned for an unset field.
		if (cfg == null) {
			return null;
		}
		String snstatus = cfg.getString(SNBillConfigConsts.SNSTATUS);// 形式如：,A,B,C,
		if (snstatus == null || snstatus.isEmpty()) {
			return Collections.emptySet();
		}
		// For example, ",A,B," gives {"A","B"}.
		return new HashSet<>(
				Arrays.asList(snstatus.substring(1, snstatus.length() - 1).split(",")));// 去掉前后各一个的逗号
	}

	/**
	 * 序列号主档的核算组织字段对应的源单字段
	 * 
	 * @param cfg 序列号规则配置
	 * @return 空字符串表示配置异常
	 */
	@SdkDeprecated
	public static String getInvOrgSrcCol(DynamicObject cfg) {
		if (cfg == null) {
			return null;
		}
		// The first main-file entry whose column is invorg wins. An empty string, not null, means
		// none was found. Null means the config itself was null.
		DynamicObjectCollection entries = cfg.getDynamicObjectCollection(SNBillConfigConsts.SNMAINFENTRY);
		for (DynamicObject entry : entries) {
			if (SNMainFileConsts.INV_ORG.equals(entry.getString(SNBillConfigConsts.SNMAINFCOL))) {
				return entry.getString(SNBillConfigConsts.SNMAINFSRCBILLCOL);
			}
		}
		return "";// 异常情况
	}

	/**
	 * 序列号主档的批号字段对应的源单字段
	 * 
	 * @param cfg 序列号规则配置
	 * @return 空字符串表示配置异常
	 */
	@SdkDeprecated
	public static String getLotNumSrcCol(DynamicObject cfg) {
		if (cfg == null) {
			return null;
		}
		// Same search as getInvOrgSrcCol, matching the lotnumber column instead.
		DynamicObjectCollection entries = cfg.getDynamicObjectCollection(SNBillConfigConsts.SNMAINFENTRY);
		for (DynamicObject entry : entries) {
			if (SNMainFileConsts.LOTNUMBER.equals(entry.getString(SNBillConfigConsts.SNMAINFCOL))) {
				return entry.getString(SNBillConfigConsts.SNMAINFSRCBILLCOL);
			}
		}
		return "";// 异常情况
	}

	/**
	 * 获取当前数据实体内分录路径
	 * 
	 * @param billtype  单据标识
	 * @param entrytype 分录标识
	 * @return 路径
	 */
	@SdkDeprecated
	public static String getEntryPath(String billtype, String entrytype) {
		if (billtype == null || entrytype == null) {
			return null;
		}
		MainEntityType meta = MetadataServiceHelper.getDataEntityType(billtype);
		EntityType entry = meta.getAllEntities().get(entrytype);
		// Getting the parent tells a top-level entry apart from a sub-entry.
		IDataEntityType parent = entry.getParent();// 如果为单据体，返回MainEntityType；如果为非单据体，返回EntryEntityType
		if (parent instanceof MainEntityType) {// 如果为单据体，返回分录标识即可
			return entrytype;
		}
		// Only one parent level is added. For example, sub-entry "subentry" under "entryentity"
		// gives "entryentity.subentry".
		return parent.getName() + '.' + entrytype;// 子单据体需要加上父分录标识
	}
	
	/**
	 * 物料主数据模型编码
	 */
	public static String getMaterialMasterCol(DynamicObject cfg) {
		if (cfg == null) {
			return null;
		}
		return cfg.getString(SNBillConfigConsts.MATERIAL_MASTER_COL);
	}
	
	/**
	 * 物料masterid搜索
	 */
	public static Long getMaterialMasterId(Long materialid) {
		
		// The filter is on the inventory record's own id. The result is used without a null check,
		// so the id must exist.
		DynamicObject inventoryInfo = QueryServiceHelper.queryOne("bd_materialinventoryinfo", "masterid",
		        new QFilter[] { new QFilter("id", "=", materialid) });
		
		return inventoryInfo.getLong("masterid");
	}
	
	/**
	 * 获取适合核算组织物料分配InvInfoID
	 * 
	 * @param materialMasterId 物料id
	 * @param invOrgId             库存组织ID
	 * @return getMaterialInvInfoId物料分配InvInfoID
	 */
	public static Long getMaterialInvInfoId(Long materialMasterId, Long invOrgId) {
		DynamicObject materialInvInfo = getMaterialInvInfo(materialMasterId, invOrgId);
		
		// Returns 0L, not null, when no serial-enabled record is found.
		if (materialInvInfo == null) {
			return 0L;
		}
		return materialInvInfo.getLong("id");
	}
	
	/**
	 * 获取适合核算组织物料分配InvInfo
	 * 
	 * @param materialMasterId 物料id
	 * @param invOrgId             库存组织ID
	 * @return getMaterialInvInfo物料分配InvInfo
	 */
	public static DynamicObject getMaterialInvInfo(Long materialMasterId, Long invOrgId) {
		// The filter keeps records with the same master id and serial numbers enabled that pass
		// the platform's base-data filter for the organization.
		QFilter qFilter = (new QFilter("masterid", "=", materialMasterId)).and("enableserial", "=", true).and(
			BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", invOrgId));
		Map<Object, DynamicObject> bdMaterialInventoryInfo = BusinessDataServiceHelper.loadFromCache(
		    "bd_materialinventoryinfo", qFilter.toArray());
		if ((bdMaterialInventoryInfo == null) || (bdMaterialInventoryInfo.isEmpty())) {
			return null;
		}
		// When several records match, the map keys are sorted and the record with the largest key
		// is returned. For example, keys 101 and 205 give 205.
		List<Object> objects = bdMaterialInventoryInfo.keySet().stream().sorted().collect(Collectors.toList());
		return bdMaterialInventoryInfo.get(objects.get(objects.size() - 1));
	}
	
}
