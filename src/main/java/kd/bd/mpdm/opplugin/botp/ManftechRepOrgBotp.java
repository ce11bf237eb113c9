/*
 * Sets the processing organization (processorg) on operation report and operation adjustment bills
 * built by a push. afterBuildQueryParemeter adds the source operation fields that afterConvert
 * later reads from the source rows through the field properties. afterConvert first takes an order
 * id from the first summary row of each target bill and loads all those pom_mftorder orders in one
 * cached query. It then matches the bill's operation against source rows of machining type 1003
 * and picks the order's org, the order's entrust department or the operation's org.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.AcctOrgUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 外协工序的生产组织获取
 *
 */
public class ManftechRepOrgBotp extends AbstractConvertPlugIn
{

	private static Log logger = LogFactory.getLog(ManftechRepOrgBotp.class);

	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e)
	{
		// These fields have to be queried here because afterConvert reads oprparent, oprno, oprorg
		// and machiningtype from every source row.
		e.addSrcField("oprentryentity.oprparent");
		e.addSrcField("oprentryentity.oprno");
		e.addSrcField("oprentryentity.oprorg");
		e.addSrcField("oprentryentity.machiningtype");

	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterConvert(AfterConvertEventArgs e)
	{
		// Keys are positions in mftEntities, so the second loop can find a bill's order by the
		// same index. Bills without summary rows get no entry and are skipped there.
		Map<Integer, Long> orderIdByIndex = new HashMap<Integer, Long>(8);
		String tgtMainType = this.getTgtMainType().toString();// 目标单据标识
		ExtendedDataEntity[] mftEntities = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
		for (int i = 0; i < mftEntities.length; i++)
		{
			ExtendedDataEntity mftEntity = mftEntities[i];
			DynamicObjectCollection sumEntries = mftEntity.getDataEntity().getDynamicObjectCollection("sumentry");
			if (!sumEntries.isEmpty())
			{
				// 只取第一行
				DynamicObject firstSumRow = sumEntries.get(0);
				if ("sfc_reportresource_adjust".equalsIgnoreCase(tgtMainType))
				{// 工序调整
					// The id is read as a string and parsed, so an empty or non-numeric value
					// makes Long.valueOf throw.
					orderIdByIndex.put(i, Long.valueOf(firstSumRow.getString("orderid")));// 获取对应生产订单id
				} else
				{// 工序汇报
					orderIdByIndex.put(i, Long.valueOf(firstSumRow.getString("manufactureid")));// 获取对应生产订单id
				}
			}
		}
		if (orderIdByIndex.isEmpty())
		{
			return; // 没有对应的生产订单，则直接返回。
		}
		// Several bills may share one order, so duplicates are removed before the single cached
		// load.
		Set<Long> orderIds = new HashSet<>(orderIdByIndex.values());// 根据id，去重
		Map<Object, DynamicObject> mftOrderMap = BusinessDataServiceHelper.loadFromCache("pom_mftorder",
				"id, billtype, entrustdept, org", new QFilter[]
				{ new QFilter("id", "in", orderIds) });
		// 源单下推的字段
		Map<String, DynamicProperty> fldProperties = e.getFldProperties();
		DynamicProperty oprparentProperty = fldProperties.get("oprparent");
		DynamicProperty oprnoProperty = fldProperties.get("oprno");
		DynamicProperty oprorgProperty = fldProperties.get("oprorg");
		DynamicProperty machiningtypeProperty = fldProperties.get("machiningtype");
		if ("sfc_reportresource_adjust".equalsIgnoreCase(tgtMainType))
		{
			// Adjustment bills look up the machining type under its entry-qualified key instead of
			// the bare field name.
			machiningtypeProperty = fldProperties.get("oprentryentity.machiningtype");
		}

		for (int i = 0; i < mftEntities.length; i++)
		{
			ExtendedDataEntity mftEntity = mftEntities[i];// 汇报或者调整单
			DynamicObject repOrder = mftEntity.getDataEntity();
			DynamicObjectCollection repCol = repOrder.getDynamicObjectCollection("sumentry");
			if (!repCol.isEmpty())
			{
				DynamicObject repRow = repCol.get(0);

				@SuppressWarnings("rawtypes")
				List<DynamicObject> srcRows = (List) mftEntity.getValue("ConvertSource");
				// Keys join parent code and operation number, e.g. oprparent "10" and oprno "0020"
				// give "10_0020". A later source row with the same key replaces an earlier one.
				Map<String/* 工序父编码_工序序列编码 */, Long/* 加工组织 */> oprMap = new HashMap<>(8);// 创建工序编码与加工组织的映射map

				for (DynamicObject srcRow : srcRows)
				{
					String oprparent = (String) oprparentProperty.getValue(srcRow);
					String oprno = (String) oprnoProperty.getValue(srcRow);
					String machiningtype = (String) machiningtypeProperty.getValue(srcRow);
					Long oprorg = (Long) oprorgProperty.getValue(srcRow);

					// Only rows of machining type 1003 that carry an org are recorded. Every other
					// row cannot change processorg.
					if ("1003".equals(machiningtype) && oprorg != null)
					{// 外协工序 取出外协工序的组织
						oprMap.put(oprparent + "_" + oprno, oprorg);// 获取外协工序组织
					}

				}
				if (orderIdByIndex.containsKey(i))
				{
					Long orderId = orderIdByIndex.get(i);// 下推时，取出的单据的订单id
					if (mftOrderMap.containsKey(orderId))
					{
						DynamicObject mftOrder = mftOrderMap.get(orderId);// 对应的订单
						DynamicObject billtype = mftOrder.getDynamicObject("billtype");// 订单类型
						String type = billtype.getString("number"); // 订单类型
						String repOpr = ""; // 当前工序汇报或者工序调整单上对应的工序编码，与oprMap的键进行匹配。
						if ("sfc_reportresource_adjust".equalsIgnoreCase(tgtMainType))
						{// 工序调整
							// Adjustment bills build the key from oprparent, while report bills
							// use processseq. Either way it must match the key format built from
							// the source rows.
							repOpr = repRow.getString("oprparent") + "_" + repRow.getString("oprno");
						} else
						{// 工序汇报
							repOpr = repRow.getString("processseq") + "_" + repRow.getString("oprno");
						}
						// This default stays in place unless the order type and operation match
						// below.
						mftEntity.getDataEntity().set("processorg", mftOrder.getDynamicObject("org"));// 默认把加工组织填充为生产组织，后面可能覆盖。
						// 仅特定生产订单类型生效
						if (("pom_mftorder_BT_E_S".equals(type) || "pom_mftorder_BT_S01".equals(type)
								|| "pom_mftorder_BT_P_E_S".equals(type)) && oprMap.containsKey(repOpr))
						{// 单据工序匹配到外协工序，则根据外协工序组织和订单组织各自的核算组织确定加工组织
							Long oprorgId = oprMap.get(repOpr);
							DynamicObject org = mftOrder.getDynamicObject("org");// 获取订单上的组织
							Long orgId = (Long) org.getPkValue();
							Long accountOpr = AcctOrgUtil.getAcctOrgByMftOrg(oprorgId);
							Long accountOrg = AcctOrgUtil.getAcctOrgByMftOrg(orgId);
							logger.info("加工组织：" + oprorgId + ";生产组织：" + orgId + ";加工组织取核算组织：" + accountOpr + ";生产组织取核算组织："
									+ accountOrg + ";");

							// && binds before ||, so the entrust department is used when each org
							// is its own accounting org or when the two accounting orgs differ.
							// Example: operation org 5 and order org 7 both mapping to accounting
							// org 1 reach the else branch and set processorg to 5. 5→5 with 7→7,
							// or 5→1 with 7→2, take the entrust department.
							if (oprorgId.equals(accountOpr) && orgId.equals(accountOrg) || !accountOrg.equals(accountOpr))
							{
								// 取订单的委托组织
								mftEntity.getDataEntity().set("processorg", mftOrder.getDynamicObject("entrustdept"));
							} else
							{
								// Only the id field is written here, replacing the org object set
								// as the default above.
								mftEntity.getDataEntity().set("processorg_id", oprorgId);
							}
						}
					}
				}
			}
		}

	}
}
