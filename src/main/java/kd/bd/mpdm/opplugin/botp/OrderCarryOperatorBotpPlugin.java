/*
 * Fills operator, operator group and department on bills built by a push. afterConvert passes the
 * target bills and type to handleOperatorByBotp, which skips types lacking any of the three
 * fields. A bill with an org but no operator gets the current user's operator from enabled
 * KCZ-type groups visible to that org. A bill that already has an operator only gets a department.
 * Within one call, all bills share a department cache keyed by org id plus user id and an org
 * filter cache keyed by org id.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class OrderCarryOperatorBotpPlugin extends AbstractConvertPlugIn
{
	@Override
	public void afterConvert(AfterConvertEventArgs e)
	{
		super.afterConvert(e);
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());

		// 自动获取操作员、操作员组、部门
		handleOperatorByBotp(entitys, getTgtMainType());
	}

	/**
	 * A null type returns before any bill is touched. The caches live only for this call.
	 */
	public static void handleOperatorByBotp(ExtendedDataEntity[] entitys, BillEntityType billEntityType)
	{
		// 缓存组织对应的部门
		Map<String, DynamicObject> deptMap = new HashMap<String, DynamicObject>(entitys.length);
		if (billEntityType == null)
		{
			return;
		}
		// 缓存组织的数据权限
		Map<Long, QFilter> orgAndQfilter = new HashMap<Long, QFilter>(entitys.length);
		for (ExtendedDataEntity entity : entitys)
		{
			DynamicObject bill = entity.getDataEntity();
			// 获取值
			IDataEntityProperty operatProp = billEntityType.findProperty("operator");
			IDataEntityProperty operatGroupProp = billEntityType.findProperty("operatorgroup");
			IDataEntityProperty deptProp = billEntityType.findProperty("dept");
			DynamicObject org = bill.getDynamicObject("org");
			// If the bill type lacks operator, operator group or dept, the bill is left unchanged.
			if (operatProp == null || operatGroupProp == null || deptProp == null)
			{
				continue;
			}
			DynamicObject operator = bill.getDynamicObject("operator");
			// A bill with no org goes to setDept, which then does nothing because it needs an org.
			// Only a bill with an org and no operator reaches setOperator.
			boolean keepOperator = org == null || operator != null;
			if (!keepOperator)// 有组织并且未存在操作员,自动获取
			{
				setOperator(bill, org, deptMap, orgAndQfilter);
			} else
			{
				// 有组织并且存在操作员,根据运营组织和操作员获取部门
				setDept(bill, org, deptMap, operator);
			}

		}

	}

	private static void setOperator(DynamicObject bill, DynamicObject org, Map<String, DynamicObject> deptMap,
			Map<Long, QFilter> orgAndQfilter)
	{
		// 未设置操作员,根据组织、类型,获取操作员、操作员组、部门
		DynamicObject dept = bill.getDynamicObject("dept");
		// 带入组织
		Long orgId = org.getLong("id");
		// The base-data visibility filter is built once per org id and reused for later bills of
		// the same org.
		QFilter groupQFilter01 = orgAndQfilter.get(orgId);
		if (groupQFilter01 == null)
		{
			groupQFilter01 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", org.getLong("id"));
			orgAndQfilter.put(orgId, groupQFilter01);
		}
		// 操作员组,类型为KCZ
		QFilter groupQFilter02 = new QFilter("operatorgrouptype", "=", "KCZ").and("enable", "=", "1");
		// Groups must pass both the org visibility filter and the enabled KCZ type filter.
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[]
		{ groupQFilter01, groupQFilter02 });
		long userId = UserServiceHelper.getCurrentUserId();
		// If no group matches, the bill is left as it is.
		if (map.size() != 0)
		{
			// 操作员
			QFilter operatorQFilter = new QFilter("operatorgrpid", "in", map.keySet())
					.and("operatorid", "=", userId)
					.and("invalid", "=", "0");
			DynamicObject operator = BusinessDataServiceHelper.loadSingleFromCache("bd_operator",
					"operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype",
					new QFilter[]
					{ operatorQFilter });
			if (operator != null)
			{
				bill.set("operator", operator);
				DynamicObject operatorGroup = BusinessDataServiceHelper.loadSingleFromCache("bd_operatorgroup", "id",
						new QFilter("id", "=", operator.getLong("operatorgrpid")).toArray());
				bill.set("operatorgroup", operatorGroup);

				// 未设置部门时，取操作员的第一个部门
				if (dept == null)
				{
					// The cache key is the org id string followed by the user id, e.g. org "100"
					// and user 7 give "1007". setDept builds the same form from the operator's
					// user.
					initDeptByOperator(bill, deptMap, operator, org.getString("id") + userId);
				}
			} else
			{
				// 根据查询结果,没有数据时,置空
				bill.set("operator", null);
				// 同步更新操作员组
				bill.set("operatorgroup", null);
			}
		}
	}

	/**
	 * 有组织并且存在操作员,根据运营组织和操作员获取部门
	 *
	 * @param bill
	 * @param org
	 * @param deptMap
	 * @param operator
	 */
	private static void setDept(DynamicObject bill, DynamicObject org, Map<String, DynamicObject> deptMap,
			DynamicObject operator)
	{
		// 已经存在部门,不自动获取
		DynamicObject dept = bill.getDynamicObject("dept");
		if (dept == null && org != null)
		{
			// 缓存键为组织+操作员对应的用户
			Object userId = operator.getDynamicObject("operatorid").getPkValue();
			// Here the user comes from the operator's operatorid rather than the current user, so
			// an existing operator decides the department.
			initDeptByOperator(bill, deptMap, operator, org.getString("id") + userId);
		}

	}

	/**
	 * 根据操作员初始化部门
	 *
	 * @param bill
	 * @param deptMap
	 * @param operator
	 * @param key
	 */
	private static void initDeptByOperator(DynamicObject bill, Map<String, DynamicObject> deptMap,
			DynamicObject operator, String key)
	{
		DynamicObject dept;
		dept = deptMap.get(key);
		// A cached department is reused without querying the user's departments again.
		if (dept != null)
		{
			bill.set("dept", dept);
			return;
		}

		List<Long> userdeptIds = UserServiceHelper.getUserDepartments(
				(Long) operator.getDynamicObject("operatorid").getPkValue(), Boolean.TRUE, Boolean.FALSE);
		// With no departments, nothing is set or cached, so the next bill with the same key
		// queries again.
		if (userdeptIds != null && userdeptIds.size() > 0)
		{
			Long deptId = userdeptIds.get(0);
			// The department is a new bos_org object with only its id set. The same instance is
			// cached and set on every later bill with this key.
			dept = BusinessDataServiceHelper.newDynamicObject("bos_org");
			dept.set("id", deptId);
			bill.set("dept", dept);
			deptMap.put(key, dept);
		}
	}
}
