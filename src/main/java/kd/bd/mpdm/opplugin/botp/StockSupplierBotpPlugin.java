/*
 * After a bill conversion, post-processes each generated target bill. afterConvert first clears
 * the book date and re-initialises it through CloseDateHelper. It then calls dealInvShecheme,
 * which sets the settlement currency from the inbound org and fills department, operator and
 * operator group from the current user's operator record within the outbound org's stock operator
 * groups. It also sets the transfer type and rounds each entry's base quantity up to a multiple of
 * the material's minimum pack quantity. The transfer-type step must run after the operator steps,
 * because type A copies the operator field that they may have filled.
 */
package kd.bd.mpdm.opplugin.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.business.helper.CloseDateHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * 单据转换JAVA插件
 *
 */
public class StockSupplierBotpPlugin extends	AbstractConvertPlugIn {

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		// Only bills of the main target entity are processed; other entities in the converted set
		// are left as they are.
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		String tgtMainType = getTgtMainType().toString();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
		//初始化日期
		initBookDate(tgtMainType,entitys);
		//初始化币别、部门、仓管员、调拨类型及数量
		dealInvShecheme(entitys);
		
	}
	
	private void initBookDate(String tgtMainType,ExtendedDataEntity[] entitys) {
		for(ExtendedDataEntity entity:entitys) {
			DynamicObject dataEntity = entity.getDataEntity();
			//将转换生成的入库日期清空
			dataEntity.set("bookdate", null);
			CloseDateHelper.initBookDate(tgtMainType, dataEntity, getSrcMainType());
		}
	}

	/**
	 * 设置币别、调出部门、仓管员和仓管员组、调拨类型，并按最小包装量调整分录数量
	 * @param entitys
	 */
	public void dealInvShecheme(ExtendedDataEntity[] entitys){

		// The current user is read once and reused for every bill when looking up its operator
		// record.
		long userId = UserServiceHelper.getCurrentUserId();
		for(int i=0;i<entitys.length;i++){
			ExtendedDataEntity entity = entitys[i];
			DynamicObject obj = entity.getDataEntity();
			DynamicObject outOrg = obj.getDynamicObject("outorg");
			DynamicObject org = obj.getDynamicObject("org");
			// inOrgId comes from "org" and outOrgId from "outorg". The currency follows the inbound
			// org, while the operator groups, departments and transfer type follow the outbound
			// org.
			Long inOrgId = (Long)org.getPkValue();
			Long outOrgId = (Long)outOrg.getPkValue();
			// 设置币别
			setCurrency(obj, inOrgId);

			// 初始化调出部门和仓管员、调出组
			Map<Object, DynamicObject> operatorGroupMap = getOperatorGroupMap(outOrgId);
			initDept(userId, outOrgId, operatorGroupMap, obj);
			initOperatorAndGroup(userId, operatorGroupMap, obj);

			//加载库存方案
			DynamicObject invScheme = obj.getDynamicObject("invscheme");
			// Replaces the reference from the conversion with a cached copy that carries the
			// scheme fields listed in getAllSelector.
			invScheme = BusinessDataServiceHelper.loadSingleFromCache(invScheme.getPkValue(), "im_invscheme", getAllSelector());
			invScheme.getBoolean("isinupdate");
			invScheme.getBoolean("isoutupdate");


			boolean isInv = outOrg.getBoolean("fisinventory");
			// Type A is chosen only when the outbound org is an inventory org and both org ids are
			// equal; for example, outbound 100 and inbound 100 with fisinventory true gives A,
			// while 100 and 200 gives B. Under A, outoperator takes whatever operator holds after
			// the steps above.
			if(isInv && outOrgId.compareTo(inOrgId)== 0){
				obj.set("transtype", "A");
				obj.set("outoperator", obj.get("operator"));
			}
			else{
				obj.set("transtype", "B");
			}

			// 计算需要基本单位的数量
			DynamicObjectCollection entrycols = obj.getDynamicObjectCollection("billentry");
			int size = entrycols.size();
			for (int rowIndex = 0; rowIndex < size; ++rowIndex) {
				// 基本数量按最小包装量向上取整为整数倍，并据此重算数量与辅助数量
				DynamicObject entry = entrycols.get(rowIndex);

				DynamicObject material = entry.getDynamicObject("material");
				// The material master id, not the material id itself, is the key for the unit
				// conversion lookups below.
				Object masterid = material.getDynamicObject("masterid").getPkValue();

				DynamicObject tarBaseunit = entry.getDynamicObject("baseunit");
				BigDecimal baseqty = entry.getBigDecimal("baseqty");
				DynamicObject unit = entry.getDynamicObject("unit");
				DynamicObject unit2nd = entry.getDynamicObject("unit2nd");

				BigDecimal minpackqty = material.getBigDecimal("minpackqty");
				// Rounding applies only when the minimum pack quantity is positive. For example,
				// baseqty 25 with minpackqty 10 divides to 2.5, the ceiling at scale 0 gives 3,
				// and baseqty becomes 30. A baseqty already on a multiple, such as 20, stays 20.
				if (BigDecimal.ZERO.compareTo(minpackqty) < 0) {
					BigDecimal num = baseqty.divide(minpackqty, 0, RoundingMode.CEILING);
					baseqty=num.multiply(minpackqty);
					entry.set("baseqty", baseqty);
					// 计算基本单位到转换率
					DynamicObject muConv1  = BaseDataServiceHelper.getMUConv( (Long) masterid ,(Long)  tarBaseunit.getPkValue(),(Long)  unit.getPkValue());
					if(!Objects.isNull(muConv1)) {
						// The quantity is recomputed from the rounded base quantity as baseqty ×
						// numerator ÷ denominator, to 10 decimals. For example, 30 with numerator 1
						// and denominator 10 gives 3. If no conversion exists between the base unit
						// and the unit, qty keeps its converted value even though baseqty has
						// changed.
						entry.set("qty",  baseqty.multiply(new BigDecimal(muConv1.getInt("numerator"))).divide(new BigDecimal(muConv1.getInt("denominator")), 10, RoundingMode.HALF_UP));
					}
					// The second unit is optional; when it is absent, or no conversion exists for
					// it, qtyunit2nd is left as converted.
					if(!Objects.isNull(unit2nd)) {
						// 计算基本单位到转换率
						DynamicObject muConv2  = BaseDataServiceHelper.getMUConv( (Long) masterid ,(Long)  tarBaseunit.getPkValue(),(Long)  unit2nd.getPkValue());
						if(!Objects.isNull(muConv2)) {
							// Same formula as qty, applied to the second unit's numerator and
							// denominator and rounded half-up to 10 decimals.
							entry.set("qtyunit2nd", baseqty.multiply(new BigDecimal(muConv2.getInt("numerator"))).divide(new BigDecimal(muConv2.getInt("denominator")), 10, RoundingMode.HALF_UP));
						}
					}
				}
			}
		}
	}
	
	
	private void setCurrency(DynamicObject obj, Long orgId) {
	    // 获取组织的核算信息
	    Map<String, Long> currencyinfo = getCurrencyAndExRateTable(orgId);
	    // The map only ever holds the single entry for orgId; it supplies the id set for the
	    // currency query.
	    Map<Long, Long> currencyMap = new HashMap<>(128);
	    // getCurrencyAndExRateTable returns an empty map rather than null when nothing is found,
	    // so in that case the currency stays as the conversion left it.
	    if (null != currencyinfo && MapUtils.isNotEmpty(currencyinfo)) {

			Long currency = currencyinfo.get("baseCurrencyID");
			
			// A missing or zero base currency id leaves settlescurrency unchanged.
			if (currency != null && !currency.equals(0L)) {
				currencyMap.put(orgId, currency);
				Set<Long> baseCurrencyIds = new HashSet<>(currencyMap.values());
				QFilter filter = new QFilter("id", "in", baseCurrencyIds);
				Map<Object, DynamicObject> bdCurrency = BusinessDataServiceHelper.loadFromCache("bd_currency",
						new QFilter[] { filter });
				if (MapUtils.isNotEmpty(bdCurrency)) {
					Long currencyId = currencyMap.get(orgId);
					// If the cache holds no currency with this id, the lookup yields null and the
					// field is set to null.
					obj.set("settlescurrency", bdCurrency.get(currencyId));
				}

			}
	    }

	}
	
	/**
	 * Resolves the company of the given org and returns that company's accounting info;
	 * setCurrency reads the "baseCurrencyID" key from it. Org id 0, a missing company, or empty
	 * accounting info all give an empty map.
	 */
	public Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		if (orgId.longValue() != 0L) {
			Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
			if (mapOrg != null && mapOrg.get("id") != null) {
				// 获取组织的核算信息
				Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long) mapOrg.get("id"));
				if (map != null && map.size() != 0) {
					return map;
				}
			}
		}

		return Collections.emptyMap();
	}
	
	/**
	 * 初始化仓管员、调出仓管员与仓管员组、调出仓管员组
	 * @param userId
	 * @param operatorGroupMap
	 * @param obj
	 */
	private void initOperatorAndGroup(long userId,Map<Object, DynamicObject> operatorGroupMap,DynamicObject obj) {
		// With no groups there is nothing to restrict the lookup to, so the bill keeps its
		// converted operator values.
		if(operatorGroupMap.size() != 0) {
			QFilter groupFilter = new QFilter("operatorgrpid", "in", operatorGroupMap.keySet());
			QFilter userFilter = new QFilter("operatorid", "=", userId);
			QFilter validFilter = new QFilter("invalid", "=", "0");
			// Only a valid operator record ("invalid" = "0") of the current user inside one of the
			// org's groups qualifies; the same record fills both the operator and the outbound
			// operator.
			DynamicObject operator = BusinessDataServiceHelper.loadSingle("bd_operator",
					"operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype",
					new QFilter[] {groupFilter,userFilter,validFilter});
			if(operator != null) {
				obj.set("operator", operator);
				obj.set("outoperator", operator);
				
				// The group is loaded by the id stored on the operator record and written to both
				// the group and the outbound group.
				DynamicObject operatorgroup = BusinessDataServiceHelper.loadSingle(
						operator.getLong("operatorgrpid"), "bd_operatorgroup");
				
				obj.set("operatorgroup", operatorgroup);
				obj.set("outoperatorgroup", operatorgroup);
				
			}
		}
		
	}
	/***
	 * 初始化部门与调出部门
	 * @param userId
	 * @param orgId
	 * @param operatorGroupMap
	 * @param obj
	 */
	private void initDept(long userId, Long orgId,Map<Object, DynamicObject> operatorGroupMap,DynamicObject obj) {
		/**
		 * 在仓管员组范围内查找当前用户对应的仓管员
		 * */
		if(operatorGroupMap.size() != 0) {
			QFilter groupFilter = new QFilter("operatorgrpid", "in", operatorGroupMap.keySet());
			QFilter userFilter = new QFilter("operatorid", "=", userId);
			QFilter validFilter = new QFilter("invalid", "=", "0");
			DynamicObject operator = BusinessDataServiceHelper.loadSingleFromCache("bd_operator",
					"operatorid",
					new QFilter[] {groupFilter,userFilter,validFilter});
			
			// No operator record for the user means the department comes from the org itself;
			// otherwise it comes from the user's own departments.
			if(null == operator) {
				
				initDeptByOrg(orgId,obj);
			}else {
				
				initDeptByOperator(operator,orgId,obj);
			}
			
		}
		
	}
	
	/***
	 * 通过仓管员初始化部门
	 * @param operator
	 * @param orgId
	 * @param obj
	 */
	private void initDeptByOperator(DynamicObject operator, Long orgId, DynamicObject obj) {
		// Collects the administrative units reachable from the org, so the user's department is
		// accepted only when it belongs to this org.
		List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
				OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(),orgId, false);
		if(deptids != null && deptids.size() > 0) {
			List<Long> userdeptIds = UserServiceHelper.getUserDepartment((Long) operator
					.getDynamicObject("operatorid").getPkValue(), Boolean.FALSE);
			if(userdeptIds != null && userdeptIds.size() > 0) {
				
				// The first user department found in that list wins. For example, deptids [10, 20]
				// and user departments [30, 20] give 20. If none match, dept and outdept are left
				// unchanged.
				for(Long deptId: userdeptIds) {
					if(deptids.contains(deptId)) {
						// A new bos_org object with only its id set serves as a reference to the
						// department.
						DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
						
						org.set("id", deptId);
						obj.set("dept", org);
						obj.set("outdept", org);
						
						return;
					}
				}
			}
		}else {
			// When the org has no administrative units, the user's first department is used
			// without any check against the org.
			List<Long> userdeptIds = UserServiceHelper.getUserDepartment((Long) operator
					.getDynamicObject("operatorid").getPkValue(), Boolean.FALSE);
			if(userdeptIds != null && userdeptIds.size() > 0) {
				Long deptId = userdeptIds.get(0);
				DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
				
				org.set("id", deptId);
				obj.set("dept", org);
				obj.set("outdept", org);
			}

		}
		
	}

	/**
	 * 通过组织初始化部门
	 * @param orgId
	 * @param obj
	 */
	private void initDeptByOrg(Long orgId, DynamicObject obj) {
		
		// The first administrative unit related to the org is preferred.
		List<Long> deptIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true);
		if(deptIds != null && deptIds.size() > 0) {
			Long deptId = deptIds.get(0);
			DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
			
			org.set("id", deptId);
			obj.set("dept", org);
			obj.set("outdept", org);
			return;
		}else {
			// As a fallback, the org id itself becomes the department, but only if it appears
			// among the administrative units reachable from it.
			deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
					OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(),orgId, true);
			if(deptIds != null && deptIds.size() > 0) {
				if(deptIds.contains(orgId)) {
					
					DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
					
					org.set("id", orgId);
					obj.set("dept", org);
					obj.set("outdept", org);
				}
			}
		}
		
		
	}
	
	/**
	 * 获取指定库存组织下的数据范围的仓管员组
	 * @param orgId
	 * @return
	 */
	private Map<Object, DynamicObject> getOperatorGroupMap(Long orgId) {

		// Restricts groups to the base data visible to the org, then keeps only enabled groups of
		// type "KCZ". The map keys are the group primary keys used in the operator filters.
		QFilter qFilter01 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
		QFilter qFilter02 = new QFilter("operatorgrouptype", "=", "KCZ");
		qFilter02.and("enable", "=", "1");
		return BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
				new QFilter[] { qFilter01, qFilter02 });
	}
	
	/**
	 * 获取分录上的供应商作为货主
	 * @param id 分录pk
	 * @return
	 */
	private Object getOwner(long id) {
		// Reads the supplier of the stock entry with this entry id and loads it as a supplier. If
		// the query returns no row, get(0) throws.
		DynamicObjectCollection colls = QueryServiceHelper.query("om_mftstock",
				"stockentry.supplierid", new QFilter[] {
						new QFilter("stockentry.id", "=", id)
				});
		Object supplierId = colls.get(0).get("stockentry.supplierid");
		return BusinessDataServiceHelper.loadSingleFromCache(supplierId, "bd_supplier");
	}

	
	/**
	 * 获取订单分录上的供应商
	 * @param id 单据pk
	 * @return
	 */
	private Object getSupplier(long id) {
		// Like getOwner, but matches on the bill id and reads the supplier from the linked order
		// entry.
		DynamicObjectCollection colls = QueryServiceHelper.query("om_mftstock",
				"orderentryid.supplier", new QFilter[] {
						new QFilter("id", "=", id)
				});
		Object supplierId = colls.get(0).get("orderentryid.supplier");
		return BusinessDataServiceHelper.loadSingleFromCache(supplierId, "bd_supplier");
	}

	/**
	 * 获取所有字段名，用逗号分隔
	 * @return
	 */
	private String getAllSelector() {
		// Besides the update flags, the selector includes the type and status entries that the
		// default lookup helpers read.
		return "id,billform,number,name,enable,transceivertype,isnotupdate,isinupdate,ownertype,keepertype,invtypeentry.invtype,invtypeentry.invtypeisdefault,isoutupdate,outinvtype,outownertype,outkeepertype,outinvtypeentry.outinvtype,outinvtypeentry.outinvtypeisdefault,bitypeentry.biztype,outinvstatusentry.outinvstatusisdefault,invstatusentry.invstatusisdefault,invstatusentry.invstatus,outinvstatusentry.outinvstatus";
	}
	
	/**
	 * 获取默认调出状态
	 * @param invScheme
	 * @return
	 */
	private DynamicObject getDefaultOutInvStatus(DynamicObject invScheme) {
		return getDefaultInvTypeOrStatus(invScheme,"outinvstatusentry", "outinvstatusisdefault", "outinvstatus");
	}
	
	/**
	 * 获取默认调入状态
	 * @param invScheme
	 * @return
	 */
	private DynamicObject getDefaultInvStatus(DynamicObject invScheme) {
		return getDefaultInvTypeOrStatus(invScheme,"invstatusentry", "invstatusisdefault", "invstatus");
	}

	/**
	 * 获取库存方案中的默认属性字段值，无默认时取第一行
	 * @param invScheme
	 * @param invTypeOrStatusEntry
	 * @param invTypeOrStatusIsDefault
	 * @param invTypeOrStatus
	 * @return
	 */
	private static DynamicObject getDefaultInvTypeOrStatus(DynamicObject invScheme,
			String invTypeOrStatusEntry, String invTypeOrStatusIsDefault, String invTypeOrStatus){
		// Returns the first entry flagged as default. If none is flagged, the first row's value is
		// returned, and null if there are no entries. For example, with rows flagged [false, true,
		// true], the second row's value is returned.
		DynamicObjectCollection entries = invScheme.getDynamicObjectCollection(invTypeOrStatusEntry);
		DynamicObject defaultInvTypeOrStatus = null;
		if(entries != null && entries.size() > 0){
			for(DynamicObject entry:entries){
				if(entry.getBoolean(invTypeOrStatusIsDefault)) {
					defaultInvTypeOrStatus = entry.getDynamicObject(invTypeOrStatus);
					break;
				}
			}
			if(defaultInvTypeOrStatus==null){
				defaultInvTypeOrStatus = entries.get(0).getDynamicObject(invTypeOrStatus);
			}
			return defaultInvTypeOrStatus;
		}
		return defaultInvTypeOrStatus;
	}
	
	/**
	 * 获取默认调出类型
	 * @param invScheme
	 * @return
	 */
	private DynamicObject getDefaltOutInvtype(DynamicObject invScheme){
		return getDefaultInvTypeOrStatus(invScheme,"outinvtypeentry", "outinvtypeisdefault", "outinvtype");
	}
	
	/**
	 * 获取默认调入类型
	 * @param invScheme
	 * @return
	 */
	private DynamicObject getDefaltInvtype(DynamicObject invScheme){
		return getDefaultInvTypeOrStatus(invScheme,"invtypeentry", "invtypeisdefault", "invtype");
	}
}
