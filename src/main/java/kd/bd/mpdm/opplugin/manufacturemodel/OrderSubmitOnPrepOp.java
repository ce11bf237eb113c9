/*
 * Registers, in advance, the production order fields that the release operation reads, so the
 * platform loads these properties with the entities rather than reading them again later. Keys
 * with no prefix are fields of the order header. Keys starting with treeentryentity. are columns
 * of each tree entry row. A dotted key such as material.issuemode reaches a property of a
 * referenced object.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 生产订单“下达”操作插件-设置字段的预注册，可以减少多余的后台读取数据操作，从而达到提升性能。
 * */
public class OrderSubmitOnPrepOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Header-level keys begin here; the release validators and the auto-fill step work from
		// the fields loaded for this operation.
		e.getFieldKeys().add("transactiontype");
		e.getFieldKeys().add("bomid");
		e.getFieldKeys().add("planbegintime");
		e.getFieldKeys().add("planendtime");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("expendbomtime");
		e.getFieldKeys().add("qty");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("bomid");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("batchno");
		e.getFieldKeys().add("auxproperty");
		e.getFieldKeys().add("inwardept");
		e.getFieldKeys().add("warehouse");
		e.getFieldKeys().add("location");
		e.getFieldKeys().add("iscontrolqty");
		e.getFieldKeys().add("producttype");//生产类型
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("billdate");

		// From here on, most keys carry the treeentryentity. prefix, which names a field on every
		// tree entry row rather than on the header.
		e.getFieldKeys().add("treeentryentity.auxproperty");
		e.getFieldKeys().add("planbegintime");
		e.getFieldKeys().add("treeentryentity.replaceno");
		e.getFieldKeys().add("treeentryentity.processroute");
		e.getFieldKeys().add("treeentryentity.seq");
		e.getFieldKeys().add("treeentryentity.material");
		e.getFieldKeys().add("treeentryentity.unit");
		e.getFieldKeys().add("treeentryentity.producedept");
		e.getFieldKeys().add("treeentryentity.bomid");
		e.getFieldKeys().add("treeentryentity.qty");
		e.getFieldKeys().add("treeentryentity.baseunit");
		e.getFieldKeys().add("treeentryentity.baseqty");
		e.getFieldKeys().add("treeentryentity.auxptyunit");
		e.getFieldKeys().add("treeentryentity.auxptyqty");
		e.getFieldKeys().add("treeentryentity.materielmasterid");
		e.getFieldKeys().add("headbillno");
		e.getFieldKeys().add("creator");
		e.getFieldKeys().add("createtime");
		// The status fields of each entry row, loaded alongside the header fields listed above.
		e.getFieldKeys().add("treeentryentity.planstatus");
		e.getFieldKeys().add("treeentryentity.pickstatus");
		e.getFieldKeys().add("treeentryentity.taskstatus");
		e.getFieldKeys().add("treeentryentity.bizstatus");

		e.getFieldKeys().add("treeentryentity.planpreparetime"); //计划备料期

		// rcvinhighlimit, rcvinlowlimit, inwarmax, inwarmin and estscrapqty are registered
		// together as row columns.
		e.getFieldKeys().add("treeentryentity.rcvinhighlimit");
		e.getFieldKeys().add("treeentryentity.rcvinlowlimit");
		e.getFieldKeys().add("treeentryentity.inwarmax");
		e.getFieldKeys().add("treeentryentity.inwarmin");
		e.getFieldKeys().add("treeentryentity.estscrapqty");

		//制造BOM版本
		e.getFieldKeys().add("treeentryentity.manuversion");
		//产出工序
		e.getFieldKeys().add("treeentryentity.outputoperation");
		//工作中心
		e.getFieldKeys().add("treeentryentity.workcenter");
		e.getFieldKeys().add("treeentryentity.materielmasterid");

		e.getFieldKeys().add("treeentryentity.configuredcode"); //配置编码字段
		e.getFieldKeys().add("treeentryentity.tracknumber");//追踪号

		e.getFieldKeys().add("treeentryentity.materielinv");
		e.getFieldKeys().add("treeentryentity.materialspread");
		e.getFieldKeys().add("treeentryentity.sourceentryseq");
		e.getFieldKeys().add("treeentryentity.pid");
		e.getFieldKeys().add("treeentryentity.sourcebilltype");

		//质检组织
		e.getFieldKeys().add("treeentryentity.qualityorg");
		e.getFieldKeys().add("treeentryentity.isinspection");
		e.getFieldKeys().add("treeentryentity.isconreportqty");
		e.getFieldKeys().add("treeentryentity.repmaxqty");
		e.getFieldKeys().add("treeentryentity.repminqty");
		e.getFieldKeys().add("treeentryentity.oprentryid");
		e.getFieldKeys().add("treeentryentity.srcorderentryid");

		//供应商
		e.getFieldKeys().add("treeentryentity.supplier");
		// Both the supplier reference and its id sub-property are registered, so the id can be
		// read from the loaded row by this dotted path.
		e.getFieldKeys().add("treeentryentity.supplier.id");
		//子单归集成本中心、源单编号
		e.getFieldKeys().add("treeentryentity.ecostcenter");
		e.getFieldKeys().add("treeentryentity.sourcebillnumber");

		// These keys go back to header fields after the entry block; noextendbom, planscope and
		// supplyrule belong to the order itself.
		e.getFieldKeys().add("noextendbom");
		// 计划口径
		e.getFieldKeys().add("planscope");
		// 供应规则
		e.getFieldKeys().add("supplyrule");

		// 委托部门
		e.getFieldKeys().add("entrustdept");

		// 直接转移
		e.getFieldKeys().add("treeentryentity.directsend");

		e.getFieldKeys().add("treeentryentity.customer");
		e.getFieldKeys().add("treeentryentity.programme");
		e.getFieldKeys().add("treeentryentity.wbs");
		e.getFieldKeys().add("treeentryentity.bdproject");
		e.getFieldKeys().add("treeentryentity.requiretype");//需求类型
		// material.issuemode reads a property of the header's material reference,
		// treeentryentity.material.issuemode reads the same property on each row's material, and
		// the plain issuemode key is a field of the order.
		e.getFieldKeys().add("material.issuemode");//领料模式
		e.getFieldKeys().add("treeentryentity.material.issuemode");
		e.getFieldKeys().add("issuemode");//领料模式

	}
}
