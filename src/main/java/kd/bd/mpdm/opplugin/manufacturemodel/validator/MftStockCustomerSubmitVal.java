/*
 * On the submit operation, checks that each stock entry row supplied by a customer names the same
 * owner as the customer on the linked order entry. The first pass collects the order entry ids of
 * bills that have at least one such row. One data set query then maps those order entry ids to
 * their customers, keeping only positive customer ids; the order entity it reads depends on this
 * validator's entity key. The second pass compares each customer-supplied row's supplierid with
 * that map and reports each mismatch by the row's seq. Any other operate key does nothing.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/*****
 * 提交时校验供应方式为客户的分录货主与工单分录的客户一致
 */
public class MftStockCustomerSubmitVal extends AbstractValidator {
    @Override
    public void validate() {
        Set<Long> orderEntryidSet = new HashSet<>(16);
        //此处需要优先判断操作标识，在循环遍历数据中筛选出纳入校验后的数据，最终在循环判断中进行对应的校验
        String operateKey = this.getOperateKey();
        if ("submit".equals(operateKey)) {
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject manufactureBill = dataEntities[i].getDataEntity();
                DynamicObjectCollection dyCol = manufactureBill.getDynamicObjectCollection("stockentry");
                // A bill with no linked order entry is never checked.
                DynamicObject orderentry = manufactureBill.getDynamicObject("orderentryid");
                if (orderentry != null) {
                    Long orderentryid = (Long) orderentry.getPkValue();
                    for (DynamicObject dym : dyCol) {
                        // Only rows whose supply mode is bd_customer count; the set holds each
                        // order entry id once, even when a bill has several such rows.
                        if ("bd_customer".equals(dym.getString("supplymode"))) {
                            //当存在需要纳入校验的数据时，将生产订单分录放入到集合中用于下次循环使用
                            orderEntryidSet.add(orderentryid);
                        }
                    }
                }
            }
            //查询出集合中的生产订单分录中的客户
            //在当前位置查询及放入到map中，减少循环遍历出来后再进行查询
            Map<Long, Long> orderCustomerMap = new HashMap<>(16);
            if (!orderEntryidSet.isEmpty()){
                String selectFields = "treeentryentity.id,treeentryentity.customer";
                // pom_mftorder is the default; prop_mftstock and prop_xmftstock read
                // prop_mftorder, and om_mftstock and om_xmftstock read om_mftorder.
                String orderEntity = "pom_mftorder";
                if("prop_mftstock".equals(this.getEntityKey()) || "prop_xmftstock".equals(this.getEntityKey())){
                    orderEntity = "prop_mftorder";
                }else if("om_mftstock".equals(this.getEntityKey()) || "om_xmftstock".equals(this.getEntityKey())){
                    orderEntity = "om_mftorder";
                }
                QFilter qf=new QFilter("treeentryentity.id", "in", orderEntryidSet);
                // Try-with-resources closes the data set after it has been read.
                try (DataSet ds = QueryServiceHelper.queryDataSet("order_entry_customer", orderEntity, selectFields, qf.toArray(), null)) {
                    for (Row data : ds) {
                        Long orderentryid = data.getLong("treeentryentity.id");
                        Long customer = data.getLong("treeentryentity.customer");
                        // Order entries without a customer (id 0) stay out of the map, so rows
                        // linked to them are never checked.
                        if(customer > 0){
                            orderCustomerMap.put(orderentryid,customer);
                        }
                    }
                }
            }

            // When no order entry has a customer, the whole second pass is skipped.
            if (!orderCustomerMap.isEmpty()){
                for (int i = 0; i < dataEntities.length; i++) {
                    // 获取头数据
                    DynamicObject manufactureBill = dataEntities[i].getDataEntity();
                    DynamicObjectCollection dyCol = manufactureBill.getDynamicObjectCollection("stockentry");
                    DynamicObject orderentry = manufactureBill.getDynamicObject("orderentryid");
                    if (orderentry != null) {
                        Long orderentryid = (Long)orderentry.getPkValue();
                        for (DynamicObject dym : dyCol) {
                            //判断分录上的是供应方式是否是客户，是则获取上面的客户信息，并与工单分录的客户信息进行比较
                            if ("bd_customer".equals(dym.getString("supplymode"))) {
                                //因为orderCustomerMap中已经排除了customer=0的情况，因此此处只对不为0的客户信息进行校验即可
                                if(orderCustomerMap.containsKey(orderentryid)){
                                    Long customerid = orderCustomerMap.get(orderentryid);
                                    DynamicObject supplierid = dym.getDynamicObject("supplierid");
                                    // A row with no owner counts as 0, which can never equal a
                                    // mapped customer, since only positive ids are mapped; for
                                    // example, order customer 1001 against an empty supplierid
                                    // compares 1001 with 0 and reports an error.
                                    Long stockcumterid = (supplierid == null ? 0L : supplierid.getLong("id"));
                                    //若两个客户信息不同
                                    if (!customerid.equals(stockcumterid)) {
                                        this.addErrorMessage(this.dataEntities[i],
                                                String.format(ResManager.loadKDString("第%s行分录的货主信息应与工单的客户信息一致。",
                                                        "MftStockCustomerSubmitVal_0", "bd-mpdm-opplugin" , new Object[0]),
                                                        dym.getInt("seq")));
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }
}
