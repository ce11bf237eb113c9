/*
 * Completes production material bills (pom_mftstock) built by merging source bills in a push.
 * initVariable keeps the conversion's custom parameters, which afterConvert hands to
 * MergeBotpAutoFixLinkHelper when it repairs links. afterConvert numbers any bill without a
 * billno, fixes the row links of stockentry to pom_mftorder, sets each entry's source type and,
 * when more than one source bill was merged, a quantity ratio. Last, it passes all target bills to
 * MPDMMftGenStocksUtils.updateRepPid.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.helper.MergeBotpAutoFixLinkHelper;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 合并订单生产备料单下推插件类
 * 
 */
public class MergeOrderStockConvertPlugin extends AbstractConvertPlugIn
{

	private static final Log logger = LogFactory.getLog(MergeOrderStockConvertPlugin.class);
	/**
	 * Stays null until initVariable runs; afterConvert passes whatever it holds to fixRowLink.
	 */
	private Map<String, String> customParams = null;

	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e)
	{
		// Source billno is needed to count how many distinct source bills feed this conversion.
		e.addSrcField("billno");
	}

	public void initVariable(InitVariableEventArgs e)
	{
		customParams = e.getConvertArgs().getCustomParams();

	}

	@Override
	public void afterConvert(final AfterConvertEventArgs e)
	{

		// 获取目标单据标识
		String targetEntityNumber = this.getTgtMainType().getName();

		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

		MergeBotpAutoFixLinkHelper fixLinkHelper = new MergeBotpAutoFixLinkHelper("pom_mftstock");// 生产备料单的标识
		// Gathers distinct source bill numbers across all target bills. Its size, not a per-bill
		// count, decides the ratio step below.
		Set<Object> srcStockBillNos = new HashSet<>(16);
		List<DynamicObject> stocks = new ArrayList<>(16);
		for (ExtendedDataEntity billDataEntity : billDataEntitys)
		{

			// 获取源单数据包
			@SuppressWarnings("rawtypes")
			List<DynamicObject> srcRows = (List) billDataEntity.getValue("ConvertSource");
			for (DynamicObject srcRow : srcRows)
			{
				srcStockBillNos.add(srcRow.get("billno"));
			}

			DynamicObject targetOrderbill = billDataEntity.getDataEntity();
			stocks.add(targetOrderbill);
			// A null or empty billno is filled from the pom_mftstock coding rule, using the bill's
			// org id. If the rule returns nothing, "MERGE_" plus the current millisecond time is
			// used.
			if (targetOrderbill.get("billno") == null || StringUtils.isEmpty(targetOrderbill.getString("billno")))
			{
				String number = CodeRuleServiceHelper.getNumber("pom_mftstock", targetOrderbill,
						targetOrderbill.getDynamicObject("org").getPkValue().toString());
				if (StringUtils.isEmpty(number))
				{
					number = "MERGE_" + System.currentTimeMillis();
				}
				targetOrderbill.set("billno", number);
			}
			fixLinkHelper.fixRowLink(targetOrderbill, "stockentry", "pom_mftorder", customParams, "treeentryentity");// 补全关联

		}

		// 根据源单设置分录的来源类型和用量
		Map<String, DynamicProperty> fldProperties = e.getFldProperties();
		// Entries are fetched from the whole target set by entity key, so this loop covers the
		// entries of every target bill at once.
		ExtendedDataEntity[] entryDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey("stockentry");

		for (ExtendedDataEntity entryDataEntity : entryDataEntitys)
		{

			DynamicObject targetOrderEntry = entryDataEntity.getDataEntity();
			// Defaults to "B" and switches to "A" as soon as any source row of the entry has
			// source type "A".
			targetOrderEntry.set("sourcetype", "B");
			// 获取源单
			@SuppressWarnings("rawtypes")
			List<DynamicObject> srcRows = (List) entryDataEntity.getValue("ConvertSource");

			for (DynamicObject srcRow : srcRows)
			{
				String sourcetype = (String) srcRow.get(fldProperties.get("sourcetype"));// 源单的来源
				if (StringUtils.equals("A", sourcetype))
				{
					targetOrderEntry.set("sourcetype", "A");
					break;
				}
			}
			// Only entries that come from a single source row, in a merge of several source bills,
			// get the ratio demandqty / qty of their own bill. Example: 30 / 120.
			if (srcRows != null && srcRows.size() < 2 && srcStockBillNos.size() > 1)
			{
				targetOrderEntry.set("qtynumerator", targetOrderEntry.getBigDecimal("demandqty"));
				targetOrderEntry.set("qtydenominator", ((DynamicObject) targetOrderEntry.getParent()).getBigDecimal("qty"));
			}
		}
		// Runs after numbering and link repair, on every target bill collected above.
		MPDMMftGenStocksUtils.updateRepPid(stocks);
	}

}
