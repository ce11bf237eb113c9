/*
 * Fills the settlement currency and entry unit of converted bills right after field mapping. It
 * collects the distinct org ids of the target bill headers, takes each org's base currency id from
 * the currency table helper, loads all those currencies in one query and sets settlecurrency on
 * each header. Then each billentry row whose material has an inventory unit gets that unit, while
 * other rows keep the unit that was mapped.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.InvBillBotpHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @descrip :按组织本位币带出结算币别，并按物料库存单位带出分录单位的转换插件
 */
public class PorBillCurrencyAndUnitBotpPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		super.afterFieldMapping(e);

		ExtendedDataEntity[] entryEntities = e.getTargetExtDataEntitySet().FindByEntityKey("billentry");
		// With no entry rows the method returns before the headers are touched, so settlecurrency
		// is also left as mapped.
		if (entryEntities == null || entryEntities.length == 0) {
			return;
		}
		String tgtMainType = getTgtMainType().toString();
		ExtendedDataEntity[] entitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
		// 取所有的组织id
		Set<Long> orgIds = new HashSet<>(entryEntities.length);
		for (int i = 0; i < entitys.length; i++) {
			DynamicObject obj = entitys[i].getDataEntity();
			if (obj.getDynamicObject("org") != null)
				orgIds.add(obj.getDynamicObject("org").getLong("id"));
		}
		Map<Long, Long> currencyMap = new HashMap<>(128);
		if (CollectionUtils.isNotEmpty(orgIds)) {
			for (Long orgId : orgIds) {
				// Each org is looked up once, and only the baseCurrencyID value of the returned
				// table is kept.
				currencyMap.put(orgId, InvBillBotpHelper.getCurrencyAndExRateTable(orgId).get("baseCurrencyID"));
			}
		}
		Set<Long> baseCurrencyIds = new HashSet<>(currencyMap.values());
		QFilter filter = new QFilter("id", "in", baseCurrencyIds);
		Map<Object, DynamicObject> bdCurrency = BusinessDataServiceHelper.loadFromCache("bd_currency",
				new QFilter[] { filter });

		for (int i = 0; i < entitys.length; i++) {
			DynamicObject dym = entitys[i].getDataEntity();
			DynamicObject org = dym.getDynamicObject("org");
			if (org != null) {
				Long currencyId = currencyMap.get(org.getLong("id"));
				// The settlement currency is overwritten on every header that has an org.
				dym.set("settlecurrency", bdCurrency.get(currencyId));
			}

		}
		for (ExtendedDataEntity entity : entryEntities) {
			DynamicObject dym = entity.getDataEntity();
			DynamicObject material = dym.getDynamicObject("material");
			if (material != null) {
				// The unit is read from the material reference already on the entry, without
				// reloading the material.
				if (material.getDynamicObject("inventoryunit") != null) {
					entity.getDataEntity().set("unit", material.getDynamicObject("inventoryunit"));
				}
			}
		}

	}
}
