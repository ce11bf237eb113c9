/*
 * Fills in header and entry fields of the bills built by a push-down conversion, once the
 * conversion has finished. afterConvert first gathers the distinct org, production org and
 * inventory scheme ids of all target bills. It then looks up the shipper and base currency for
 * each org and loads the currencies and schemes in bulk, so each lookup runs once per id rather
 * than once per bill. A second pass writes the shipper, settlement currency, default inventory
 * type and status, entry owner, auxiliary quantities and book date on every bill. Only for the
 * manufacturing inbound bill type does a last pass set each entry's settlement org from the bill's
 * production org.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.CloseDateHelper;
import kd.bd.mpdm.business.helper.InvBillBotpHelper;
import kd.bd.mpdm.business.helper.InvBillHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * @descption 下推入库单时带出货主、结算币别、默认库存类型与库存状态，并补充分录货主与结算组织
 */
public class OrderToInBillInvPlugin extends AbstractConvertPlugIn {

	private static final Log logger = LogFactory.getLog(OrderToInBillInvPlugin.class);

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		String tgtMainType = getTgtMainType().toString();
		// Bills are found by the target main entity key, so each element here is one bill header
		// with its billentry rows beneath it.
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
		// 取所有的组织id
		Set<Long> orgIds = new HashSet<>(entitys.length);
		// 取所有的生产组织id
		Set<Long> productionorgIds = new HashSet<>(entitys.length);
		// 库存策略
		Set<Long> invSchemeIds = new HashSet<>(entitys.length);
		// The sets remove duplicates, so several bills of the same org cause only one helper
		// lookup further down.
		for (int i = 0; i < entitys.length; i++) {
			DynamicObject obj = entitys[i].getDataEntity();
			if (obj.getDynamicObject("org") != null)
				orgIds.add(obj.getDynamicObject("org").getLong("id"));
			if (obj.getDynamicObject("productionorg") != null)
				productionorgIds.add(obj.getDynamicObject("productionorg").getLong("id"));
			if (obj.getDynamicObject("invscheme") != null) {
				invSchemeIds.add(obj.getDynamicObject("invscheme").getLong("id"));
			}
		}

		// 组织id和货主之间的对应关系
		Map<Long, DynamicObject> shipperMap = new HashMap<>(128);
		// 组织id和本位币之间的对应关系
		Map<Long, Long> currencyMap = new HashMap<>(128);
		if (CollectionUtils.isNotEmpty(orgIds)) {
			for (Long orgId : orgIds) {
				// The shipper is resolved for each org up front and reused later for both the
				// header shipper and the entry owner.
				shipperMap.put(orgId, InvBillBotpHelper.getAccountByOrg(orgId, "05"));
				Map<String, Long> currencyAndExRateMap = InvBillBotpHelper.getCurrencyAndExRateTable(orgId);
				// An org whose currency table comes back empty gets no entry in currencyMap, so it
				// is not part of the null check below.
				if (MapUtils.isNotEmpty(currencyAndExRateMap))
					currencyMap.put(orgId, currencyAndExRateMap.get("baseCurrencyID"));
			}
		}
		Set<Long> baseCurrencyIds = new HashSet<>(currencyMap.values());
		// 验证本位币
		boolean anyNull = baseCurrencyIds.stream().anyMatch(Objects::isNull);
		if (anyNull) {
			String errorMsg = ResManager.loadKDString(
					"完工入库单的库存组织所属的核算组织未进行本位币设置，请在“基础服务云→基础资料→财务数据→核算组织本位币设置”中进行设置。",
					"OrderToInBillInvPlugin_1", "bd-mpdm-opplugin");
			throw new KDBizException(errorMsg);
		}
		// One query loads all base currencies at once; the resulting map is keyed by currency id,
		// which matches the values stored in currencyMap.
		QFilter filter = new QFilter("id", "in", baseCurrencyIds);
		Map<Object, DynamicObject> bdCurrency = BusinessDataServiceHelper.loadFromCache("bd_currency",
				new QFilter[] { filter });

		Map<Object, DynamicObject> invSchemeMap = InvBillBotpHelper.getInvScheme(invSchemeIds);
		for

				(int i = 0; i < entitys.length; i++) {
			ExtendedDataEntity entity = entitys[i];
			DynamicObject obj = entity.getDataEntity();
			DynamicObject shipper = obj.getDynamicObject("shipper");
			DynamicObject org = obj.getDynamicObject("org");
			// 仅当shipper为null才走下列取值
			if (org != null && shipper == null)
				obj.set("shipper", shipperMap.get(org.getLong("id")));
			// Unlike the shipper, the settlement currency is always overwritten from the org's
			// base currency, even when the mapping already set one.
			if (org != null) {
				Long currencyId = currencyMap.get(org.getLong("id"));
				obj.set("settlecurrency", bdCurrency.get(currencyId));
			}

			DynamicObjectCollection entrycols = obj.getDynamicObjectCollection("billentry");

			if (obj.getDynamicObject("invscheme") != null) {
				// The scheme map is keyed by primary key, so the bill's invscheme pk selects the
				// scheme that was loaded in bulk earlier.
				DynamicObject invScheme = invSchemeMap.get(obj.getDynamicObject("invscheme").getPkValue());
				// 库存形态
				DynamicObjectCollection invTypeEntry = invScheme.getDynamicObjectCollection("invtypeentry");
				// If several scheme rows are flagged as default, only the first one is used in the
				// entry loop; if none is flagged, entry inventory types stay as mapped.
				List<DynamicObject> invtypeisdefault = invTypeEntry.stream()
						.filter(item -> item.getBoolean("invtypeisdefault")).collect(Collectors.toList());

				// 库存状态
				DynamicObjectCollection invStatusEntry = invScheme.getDynamicObjectCollection("invstatusentry");
				List<DynamicObject> invstatusisdefault = invStatusEntry.stream()
						.filter(item -> item.getBoolean("invstatusisdefault")).collect(Collectors.toList());

				// Only empty entry fields are filled, so values already carried over from the
				// source bill are kept.
				for (DynamicObject dynamicObject : entrycols) {
					DynamicObject invtype = dynamicObject.getDynamicObject("invtype");
					if (!CollectionUtils.isEmpty(invtypeisdefault) && invtype == null)
						dynamicObject.set("invtype", invtypeisdefault.get(0).get("invtype"));
					DynamicObject invstatus = dynamicObject.getDynamicObject("invstatus");
					if (!CollectionUtils.isEmpty(invstatusisdefault) && invstatus == null)
						dynamicObject.set("invstatus", invstatusisdefault.get(0).get("invstatus"));
					// 货主类型为业务单元且货主为空时，按组织取对应的货主赋值
					String ownertype = dynamicObject.getString("ownertype");
					// These entries are only reached when the bill has an inventory scheme, so
					// bills without one get no default owner here.
					if (org != null && "bos_org".equals(ownertype) && (dynamicObject.get("owner") == null)) {
						logger.info("入库货主为空时赋值逻辑" + shipperMap.get(org.getLong("id")));
						dynamicObject.set("owner", shipperMap.get(org.getLong("id")));
					}
				}

			}
			// 换算辅助单位数量
			convertAuxptyQty(entrycols);

			// 初始化账簿日期
			CloseDateHelper.initBookDate(tgtMainType, obj, getSrcMainType());

		}

		// The settlement org pass runs only when the target bill type is the manufacturing inbound
		// bill; other target types skip it.
		if ("im_mdc_mftmanuinbill".equals(tgtMainType)) {
			Map<Long, Long> settleOrgIdByMftOrg = InvBillHelper.getSettleOrgMapByMftOrg(productionorgIds);
			Collection<Long> values = settleOrgIdByMftOrg.values();
			// All settlement orgs are loaded in one cached call, keyed by id, so the lookup inside
			// the loop needs no query.
			Map<Object, DynamicObject> bos_orgIdMap = BusinessDataServiceHelper.loadFromCache(values.toArray(),
					"bos_org");
			for (int i = 0; i < entitys.length; i++) {
				ExtendedDataEntity entity = entitys[i];
				DynamicObject obj = entity.getDataEntity();
				DynamicObject org = obj.getDynamicObject("productionorg");
				// 生产组织对应的结算组织
				if (org != null) {
					Long settleOrgId = settleOrgIdByMftOrg.get(org.getLong("id"));
					// A production org with no entry in the settlement org map leaves its entries'
					// entrysettleorg as it was mapped.
					if (settleOrgId != null) {
						DynamicObjectCollection entrycols = obj.getDynamicObjectCollection("billentry");

						for (DynamicObject dynamicObject : entrycols) {
							dynamicObject.set("entrysettleorg", bos_orgIdMap.get(settleOrgId));
						}

					}
				}

			}

		}

	}

	/**
	 * For each entry that has a material, reloads the material's auxptyunit and unitconvertdir
	 * from cache and passes them, with the entry's unit2nd, to the helper, which works on the
	 * entry's baseqty, baseunit and qtyunit2nd fields. Entries without a material are skipped. It
	 * is called for every bill, whether or not the bill has an inventory scheme.
	 */
	private void convertAuxptyQty(DynamicObjectCollection entrycols) {
		for (DynamicObject entry : entrycols) {
			DynamicObject material = entry.getDynamicObject("material");
			if (null != material) {
				String selectProperties = "auxptyunit,unitconvertdir";
				material = BusinessDataServiceHelper.loadSingleFromCache(material.getPkValue(), "bd_material",
						selectProperties);
				DynamicObject auxptyUnit = entry.getDynamicObject("unit2nd");
				AuxQtyAndUnitHelper.changeUntAndQty(entry, material, auxptyUnit, "baseqty", "baseunit", "qtyunit2nd");
			}
		}
	}

}
