/*
 * Production order submit plugin. Preparation loads header and treeentryentity fields. Before the
 * transaction, lot ids are matched when lot master files are in use. At the start of the
 * transaction, for orders whose org has profit centers enabled, each child row takes the profit
 * center of its main row, where a child's pid equals its main row's primary key.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.lotmain.MftOrderSelectLotMain;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * description: 生产工单提交操作插件
 *
 */
public class MftOrderSubmitOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(MftOrderSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 添加预加载字段
        e.getFieldKeys().add("transactiontype");    // 业务类型
        e.getFieldKeys().add("bomid");  // 版本
        e.getFieldKeys().add("planbegintime");  // 开工日期
        e.getFieldKeys().add("planendtime");  // 完工日期
        e.getFieldKeys().add("org");  // 生产组织
        e.getFieldKeys().add("expendbomtime");  // 是否展BOM
        e.getFieldKeys().add("qty");  // 数量
        e.getFieldKeys().add("billno");  // 编号
        e.getFieldKeys().add("bomid");  // BOM版本
        e.getFieldKeys().add("material");  // 物料
        e.getFieldKeys().add("treeentryentity.batchno");  // 批号
        e.getFieldKeys().add("treeentryentity.inwardept");  // 生产部门
        e.getFieldKeys().add("treeentryentity.auxproperty");  // 辅助属性
        e.getFieldKeys().add("planbegintime");  // 计划开始日期
        e.getFieldKeys().add("treeentryentity.replaceno");  // 合并拆分
        e.getFieldKeys().add("treeentryentity.processroute");  // 工艺路线
        e.getFieldKeys().add("treeentryentity.seq");  // 分录序号
        e.getFieldKeys().add("treeentryentity.material");  // 物料
        e.getFieldKeys().add("treeentryentity.unit");  // 单位
        e.getFieldKeys().add("treeentryentity.producedept");  // 生产部门
        e.getFieldKeys().add("treeentryentity.bomid");  // BOM版本
        e.getFieldKeys().add("treeentryentity.qty");  // 数量
        e.getFieldKeys().add("treeentryentity.lot");  // 批号
        e.getFieldKeys().add("treeentryentity.materielinv");  // 库存管理信息
        e.getFieldKeys().add("headbillno");  // 上游单据编码
        e.getFieldKeys().add("treeentryentity.profitcenter"); // 利润中心
    }

    /**
     * 提交操作：
     * 1）	匹配批号主档信息
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Lot matching runs only when MftOrderSelectLotMain reports the lot master file as used;
        // the action name submit and the entry name treeentryentity are passed along with the
        // bills.
        if (MftOrderSelectLotMain.isUseLotMainFile()) {
            MftOrderSelectLotMain.matchBillLotId(e.getDataEntities(), "submit", "treeentryentity");
        }
    }

    /**
     * 提交时启用利润中心的组织，子分录利润中心取主分录利润中心
     * @param e the event args
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Main-row profit centers are gathered for the whole batch before any child is changed, so
        // a child row is filled correctly even if it comes before its main row in the collection.
        Set<Long> orgids = new HashSet<>(8);
        //主键对应利润中心
        Map<Long, Object> majorEntryProfitcenter = new HashMap<>(8);

        for (DynamicObject dataEntity : e.getDataEntities()) {
            orgids.add(dataEntity.getLong("org_id"));
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entryRow : entry) {
                // A pid of 0 marks a main row; its primary key, parsed through its string form,
                // keys the map, so main row 100 with center P gives 100 -> P.
                if (entryRow.getLong("pid") == 0L) {
                    majorEntryProfitcenter.put(Long.parseLong(entryRow.getPkValue().toString()), entryRow.get("profitcenter"));
                }
            }
        }

        // All org ids go to ProfitCenterService.batchEnableProfitCenter in a single call, and the
        // result is read as a map from org id to whether profit centers are enabled there.
        Map<Long, Boolean> result = (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService("bd", "bd",
            "ProfitCenterService", "batchEnableProfitCenter", new Object[]{new ArrayList<>(orgids)});
        StringBuilder stringBuilder = new StringBuilder();
        int sumIndex = 0;
        for (DynamicObject dataEntity : e.getDataEntities()) {
            if (sumIndex >= 100) {
                break;
            }
            String billno = dataEntity.getString("billno");
            long orgid = dataEntity.getLong("org_id");
            Boolean isEnable = result.get(orgid);
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("treeentryentity");
            int index = 1;
            for (DynamicObject entryRow : entry) {
                Object profitcenter = entryRow.get("profitcenter");
                long pid = entryRow.getLong("pid");
                // Only child rows of enabled orgs are overwritten; a child with pid 100 takes P
                // from the map, and a pid with no main row in the batch gets null.
                if (isEnable && pid > 0L) {
                    Object majorProfitcenter = majorEntryProfitcenter.get(pid);
                    entryRow.set("profitcenter", majorProfitcenter);
                    profitcenter = majorProfitcenter;
                }
                index++;
            }

        }
    }
}
