/*
 * Recomputes line amounts, tax and totals on bills produced by a document conversion, for purchase
 * requisition targets ("pm_purapplybill") and purchase order targets ("pm_purorderbill").
 * afterConvert picks the path by target entity name. Requisitions go row by row through
 * getApplyAmount and get only the tax-included grand total. Orders go through calcAllAmount, whose
 * per-row getAmount also handles discounts and exchange-rate conversion and yields three header
 * totals. For orders those totals must be set before calcAmountPlan runs, because the payment-plan
 * pass spreads the new "totalallamount" over the "purbillentry_pay" rows. It works by rate or by
 * amount, using field keys held in a per-thread CommonContext.
 */
package kd.bd.mpdm.opplugin.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/**
 * @description 制造业转换采购申请单、采购订单时重新计算金额，和转换规则配合
 */
public class MfgBillConvertAmountPlugin extends AbstractConvertPlugIn {

    private static final BigDecimal ZERO =  BigDecimal.ZERO;
    private static final BigDecimal ONE =  BigDecimal.ONE;
    /**
     * HUNDRED turns percentages into fractions and back; POINT_MOVE (2) is both the decimal shift
     * used by div100 and the scale of rates derived in the payment plan.
     */
    private static final BigDecimal HUNDRED =  new BigDecimal(100);
    private static final int POINT_MOVE = 2;


    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only the extended entities of the target main entity are processed; each wraps one
        // converted bill whose DynamicObject is changed in place, so nothing needs to be returned
        // to the event.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
        BillEntityType tgtMainType = getTgtMainType();
        // Dispatch is by target entity name; a conversion to any other bill type leaves its
        // converted bills untouched.
        if ("pm_purapplybill".equals(tgtMainType.getName())) {
            for (ExtendedDataEntity entity : entitys) {
                DynamicObject bill = entity.getDataEntity();
                calcPurApplyAmount(bill);
            }
        }else if ("pm_purorderbill".equals(tgtMainType.getName())) {
            for (ExtendedDataEntity entity : entitys) {
                DynamicObject bill = entity.getDataEntity();
                calcPurOrderAmount(bill);
            }
        }
    }


    /**
     * Order matters: calcAllAmount rewrites every row and returns the header totals, which are set
     * on the bill before calcAmountPlan reads "totalallamount" to split it across the payment
     * rows. An empty map (no rows, or no resolvable properties) leaves the header totals as
     * converted.
     */
    private DynamicObject calcPurOrderAmount(DynamicObject bill) {
        //重新计算金额
        Map<String, BigDecimal> totalAmountMap = calcAllAmount(bill, AmountPropertyKey.getInstance());
        for (Map.Entry<String, BigDecimal> entry : totalAmountMap.entrySet()) {
            bill.set(entry.getKey(), entry.getValue());
        }
        //重新计算付款计划
        return this.calcAmountPlan(bill);
    }

    private void calcPurApplyAmount(DynamicObject bill) {

        BigDecimal totalAmountAndTax = BigDecimal.ZERO;//单据总价税合计

        // The header istax flag makes priceandtax the input for rows that have a non-zero one;
        // other rows fall back to the net price inside getApplyAmount.
        boolean isTax = bill.getBoolean("istax");//订单价格是否含税
        DynamicObject currency = bill.getDynamicObject("currency");
        // Line amounts are rounded to the transaction currency's amount precision, or to 10
        // decimals when no currency is set; unit prices are always rounded to 10 decimals.
        int amountPrecision = currency == null ? 10 : currency.getInt("amtprecision");// 币别金额精度
        int pricePrecision = 10;

        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

        for(DynamicObject entry : entrys){
            BigDecimal qty = entry.getBigDecimal("qty");//数量

            BigDecimal price = entry.getBigDecimal("price");//不含税单价

            BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");//含税单价

            BigDecimal taxRate = entry.getBigDecimal("taxrate"); // 税率

            // Rows with a null qty keep their converted values and add nothing to the total; a
            // zero qty still passes here and gets zero amounts written back from getApplyAmount.
            if (qty != null) {
                Map<String, Object> amountMap = this.getApplyAmount(qty, isTax, price, priceAndTax, taxRate,amountPrecision,pricePrecision);
                BigDecimal amount = (BigDecimal) amountMap.get("amount");//不含税金额
                BigDecimal taxAmount = (BigDecimal) amountMap.get("taxamount");//税额
                BigDecimal amountAndTax = (BigDecimal) amountMap.get("amountandtax");//价税合计
                // 分录含税/不含税单价
                entry.set("price",amountMap.get("price"));
                // Both prices are written back, the derived one and the one used as input, so the
                // pair matches whichever branch getApplyAmount took.
                entry.set("priceandtax",amountMap.get("priceandtax"));
                // 分录 不含税金额
                entry.set("amount",amount);
                // 分录 税额
                entry.set("taxamount",taxAmount);
                // 分录 价税合计
                entry.set("amountandtax",amountAndTax);
                // Only the tax-included line total feeds the header; this path sets no net or tax
                // header totals.
                totalAmountAndTax = totalAmountAndTax.add(amountAndTax);
            }
        }
        // The sum is set even when every row was skipped, so a bill with no usable rows gets a
        // total of zero.
        bill.set("totalallamount", totalAmountAndTax);
    }

    /**
     * Computes one requisition line. The tax-included branch runs only when isTax is set and
     * priceAndTax is non-zero; otherwise a non-zero net price drives the calculation, even on a
     * tax-included bill. With zero or null qty, or with both prices zero or null, all three
     * amounts stay zero and the prices come back as given.
     */
    private Map<String, Object> getApplyAmount(BigDecimal qty, boolean isTax, BigDecimal price, BigDecimal priceAndTax, BigDecimal taxRate,Integer settlePrecision,Integer pricePrecision) {

        Map<String, Object> map = new HashMap<>();

        BigDecimal amount = ZERO; // 分录不含税金额
        BigDecimal taxAmount = ZERO; // 分录税额
        BigDecimal amountAndTax = ZERO;//价税合计

        // taxrate is stored as a percentage, e.g. 13 becomes 0.13; a null rate counts as no tax.
        // Dividing by 100 always terminates, so no scale is needed.
        taxRate = taxRate == null ? ZERO : taxRate.divide(HUNDRED);
        if(qty != null && qty.compareTo(ZERO) != 0 ){

            if (isTax && priceAndTax != null && priceAndTax.compareTo(ZERO) != 0) {

                // Tax-included example: qty 10, priceandtax 11.3, rate 13, precision 2 gives price
                // 11.3/1.13 = 10.0000000000, amountandtax 113.00, tax 113.00/1.13 = 100 × 0.13 =
                // 13.00, amount 100.00. The net amount is derived by subtraction, so amount + tax
                // equals the total exactly.
                price = priceAndTax.divide(ONE.add(taxRate), pricePrecision, RoundingMode.HALF_UP);
                //价税合计
                amountAndTax = qty.multiply(priceAndTax).setScale(settlePrecision, RoundingMode.HALF_UP);

                //税额
                taxAmount = amountAndTax.divide(ONE.add(taxRate), 10, RoundingMode.HALF_UP).multiply(taxRate)
                        .setScale(settlePrecision, RoundingMode.HALF_UP);

                //不含税
                amount = amountAndTax.subtract(taxAmount).setScale(settlePrecision, RoundingMode.HALF_UP);

            }else if (price != null && price.compareTo(ZERO) != 0) {
                //含税单价
                priceAndTax = price.multiply(ONE.add(taxRate)).setScale(pricePrecision, RoundingMode.HALF_UP);
                // 不含税金额
                amount = qty.multiply(price).setScale(settlePrecision, RoundingMode.HALF_UP);
                // 税额
                taxAmount = amount.multiply(taxRate).setScale(settlePrecision, RoundingMode.HALF_UP);
                //价税合计
                amountAndTax = amount.add(taxAmount).setScale(settlePrecision, RoundingMode.HALF_UP);
            }
        }
        // On the net-price branch, e.g. qty 10, price 100, rate 13, precision 2: priceandtax 113,
        // amount 1000.00, tax 130.00, amountandtax 1130.00. The map keys equal the entry field
        // names, so calcPurApplyAmount can copy the values straight onto the row.
        map.put("price", price); // 不含税单价
        map.put("priceandtax", priceAndTax); // 含税单价
        map.put("amount", amount); // 分录不含税金额
        map.put("taxamount", taxAmount); // 分录税额
        map.put("amountandtax", amountAndTax);//价税合计
        return map;
    }


    /**
     * <pre>
     *  单据单头、单据分录都可能有金额类字段，为了减少代码的冗余
     *  封装为此记录类，里面记录单据所有金额字段的key字符串
     * </pre>
     */
    private static class AmountPropertyKey {
        /* 默认含税 */
        private String isTax = "istax";
        /* 数量 */
        private String qty = "qty";
        /* 不含税单价 */
        private String price = "price";
        /* 含税单价 */
        private String priceAndTax = "priceandtax";
        /* 不含税金额 */
        private String amount = "amount";
        /* 折扣额 */
        private String discountAmount = "discountamount";
        /* 税额 */
        private String taxAmount = "taxamount";
        /* 税率 */
        private String taxRate = "taxrate";
        /* 含税金额 */
        private String amountAndTax = "amountandtax";
        /* 按原币计算的不含税金额 */
        private String curAmount = "curamount";
        /* 按原币计算的税额 */
        private String curTaxAmount = "curtaxamount";
        /* 按原币计算的含税金额 */
        private String curAmountAndTax = "curamountandtax";
        /* 折扣类型，A单位折扣、B/C单位折让 */
        private String discountType = "discounttype";
        /* 折扣比例 */
        private String discountRate = "discountrate";
        /* 本位币 */
        private String settleCurrency = "settlecurrency";
        /* 汇率 */
        private String exChangeRate = "exchangerate";
        /* 币别 */
        private String currency = "currency";
        /* 汇率 类型 */
        private String exchangeType = "exchangetype";
        /* BOS 框架行变更类型字段 */
        private String changeType = "entrychangetype";
        /* 不含税合计 */
        private String totalAmount = "totalamount";
        /* 税额合计 */
        private String totalTaxAmount = "totaltaxamount";
        /* 价税合计 */
        private String totalAllAmount = "totalallamount";

        public String getIsTax() {
            return isTax;
        }

        public String getQty() {
            return qty;
        }

        public String getPrice() {
            return price;
        }

        public String getPriceAndTax() {
            return priceAndTax;
        }

        public String getTaxRate() {
            return taxRate;
        }

        public String getDiscountType() {
            return discountType;
        }

        public String getDiscountRate() {
            return discountRate;
        }

        public String getExChangeRate() {
            return exChangeRate;
        }

        public String getCurrency() {
            return currency;
        }

        public String getSettleCurrency() {
            return settleCurrency;
        }

        public String getExchangeType() {
            return exchangeType;
        }

        public String getTotalAmount() {
            return totalAmount;
        }

        public String getTotalTaxAmount() {
            return totalTaxAmount;
        }

        public String getTotalAllAmount() {
            return totalAllAmount;
        }

        public String getAmount() {
            return amount;
        }

        public String getDiscountAmount() {
            return discountAmount;
        }

        public String getTaxAmount() {
            return taxAmount;
        }

        public String getAmountAndTax() {
            return amountAndTax;
        }

        public String getCurAmount() {
            return curAmount;
        }

        public String getCurTaxAmount() {
            return curTaxAmount;
        }

        public String getCurAmountAndTax() {
            return curAmountAndTax;
        }

        public String getChangeType() {
            return changeType;
        }

        /**
         * Returns a new instance on each call, so callers never share a key holder.
         */
        public static AmountPropertyKey getInstance() {
            return new AmountPropertyKey();
        }

        /**
         * Header keys, resolved against the bill's own type by getAmountProperties; their order
         * does not matter because the results go into a map.
         */
        public String[] getHeadPropertyKeyArray() {
            return new String[] { isTax, exChangeRate, currency, settleCurrency, exchangeType, totalAmount,
                    totalTaxAmount, totalAllAmount, };
        }

        /**
         * Row keys, resolved against the type of the first entry row; "entrychangetype" is read
         * only to keep deleted rows out of the header totals.
         */
        public String[] getEntryPropertyKeyArray() {
            return new String[] { qty, price, amount, discountAmount, amountAndTax, priceAndTax, taxRate, taxAmount,
                    curAmount, curTaxAmount, curAmountAndTax, discountType, discountRate, changeType, };
        }
    }


    /**
     * Fills this thread's context with the purchase-order payment-plan mapping, then recomputes
     * the payment rows in place; the same bill instance is returned.
     */
    private DynamicObject calcAmountPlan(DynamicObject bill){
        CommonContext ctx = this.getPayPlanCommonText("pm_purorderbill");
        this.calAmountPlanForDynamicObject(ctx, bill);
        return bill;
    }

    /**
     * Reuses this thread's CommonContext and merges the fixed mapping into it; putAll overwrites
     * the same keys on each call, so repeated conversions on one thread do not grow the map, while
     * keys already stored under other names stay.
     */
    public CommonContext getPayPlanCommonText(String entityId){
        CommonContext commonContext = CommonContext.get();
        commonContext.setEntityId(entityId);

        Map<String,String> properytMapping = commonContext.getProperytMapping();
        properytMapping.putAll(getPlanCommonFieldMapping());
        return commonContext;
    }

    private static class CommonContext {
        /**
         * 设置单据id
         * @param entityId
         */
        public void setEntityId(String entityId){
            this.entityId=entityId;
        }

        /**
         * 获取字段映射
         * @return
         */
        public  Map<String, String> getProperytMapping(){
            // Created lazily so callers can merge into the returned map without a null check.
            if(this.properytMapping==null){
                this.properytMapping = new HashMap<>();
            }
            return properytMapping;
        }

        /**
         * One context per thread, so conversions running on different threads never see each
         * other's mapping.
         */
        private static ThreadLocal<CommonContext> current=new ThreadLocal<>();
        private String entityId;
        private Map<String,String> properytMapping;

        /**
         * The first call on a thread creates and stores an instance; later calls on that thread
         * return the same object with whatever mapping it already holds.
         */
        public static CommonContext get(){
            CommonContext commonContext= current.get();
            if(commonContext==null){
                commonContext= new CommonContext();
                current.set(commonContext);
            }
            return commonContext;
        }
    }

    /**
     * Maps logical payment-plan names (left) to purchase-order field keys (right). The plan
     * calculation reads the entry, amount, rate, settle currency, pay-rate flag, change type and
     * total keys. A fresh map is built on each call.
     */
    public static Map<String,String> getPlanCommonFieldMapping(){
        Map<String,String> properytMapping = new HashMap<>();
        // 应用标识
        properytMapping.put("appid", "/JJVO8XV9MVB");
        // 按找发布层级
        properytMapping.put("viewtype", "02");
        //计划类型
        properytMapping.put("plantype", "purchase");
        //付款计划，预收计划，合同总金额
        properytMapping.put("totalallamount", "totalallamount");
        //单头-付款条件
        properytMapping.put("amountcondition", "paycondition");
        //单头-本位币
        properytMapping.put("settlecurrency", "settlecurrency");
        //单头-是否按比例付款
        properytMapping.put("ispayrate", "ispayrate");
        //到期日
        properytMapping.put("biztime", "biztime");
        //分录节点
        properytMapping.put("entrynum", "purbillentry_pay");
        //应收应付金额
        properytMapping.put("amount", "payamount");
        //应收应付金额变更类型
        properytMapping.put("changetype", "payentrychangetype");
        //比例
        properytMapping.put("rate", "payrate");
        //名称
        properytMapping.put("itemname", "payname");
        //是否预收、预付字段
        properytMapping.put("isprepay", "isprepay");
        //收付款日期
        properytMapping.put("amountdate", "paydate");
        return properytMapping;
    }

    /**
     * 收付款计划金额计算
     */
    private void calAmountPlanForDynamicObject(CommonContext ctx, DynamicObject bill){
        //基础数据对象
        if(bill ==null || ctx==null){
            // Without a bill or context there is nothing to compute, and the method returns
            // silently.
            return;
        }
        //获取字段设置Map
        Map<String, String> properytMapping = ctx.getProperytMapping();
        if(properytMapping==null || properytMapping.isEmpty()){
            return;
        }
        //应收应付分录、金额、比例字段
        String amountPlanEntryKey=properytMapping.get("entrynum");
        String amountKey = properytMapping.get("amount");
        String rateKey = properytMapping.get("rate");
        //本位币
        String settleCurrencyKey=properytMapping.get("settlecurrency");
        //是否按比例付款字段
        String isPayRateKey = properytMapping.get("ispayrate");
        //金额变更类型字段
        String changeTypeKey =properytMapping.get("changetype");
        //含税金额字段
        String totalAmountAndTaxKey=properytMapping.get("totalallamount");
        //获取应收应付分录字段
        DynamicObjectCollection amountPlanEntry=bill.getDynamicObjectCollection(amountPlanEntryKey);
        // No payment rows means there is nothing to distribute.
        if(amountPlanEntry ==null || amountPlanEntry.isEmpty()){
            return;
        }

        // 判断付款比例 true 是 false 否
        boolean isPayRate = bill.getBoolean(isPayRateKey);

        //获取单据总金额
        BigDecimal totalAllAmount= bill.getBigDecimal(totalAmountAndTaxKey);
        // A missing total counts as zero, so rate mode writes zero amounts and amount mode writes
        // zero rates.
        totalAllAmount=totalAllAmount==null?BigDecimal.ZERO:totalAllAmount;

        //获取本位币精度
        DynamicObject currency = bill.getDynamicObject(settleCurrencyKey); // 本位币
        // Payment amounts are rounded to the settle currency's amount precision, not the
        // transaction currency's; 10 decimals are used when none is set.
        int precision = currency == null ? 10 : currency.getInt("amtprecision"); // 获取精度

        // With ispayrate set, rates are the input and amounts are derived; otherwise amounts are
        // the input and rates are derived.
        if(isPayRate) {

            // 定义计算比例累加值
            BigDecimal rateTotal = BigDecimal.ZERO;

            // 算出 剔除 删除行以后 比例合计
            for(DynamicObject entry : amountPlanEntry){
                BigDecimal rate = entry.getBigDecimal(rateKey);
                // 变更类型 删除行类型不参与计算  C表示删除行，由平台定义
                String changeType = entry.getString(changeTypeKey);
                // "C" marks a deleted row; such rows neither count toward the rate sum nor get
                // their amount rewritten below.
                if(!"C".equals(changeType)){
                    if(rate!= null){
                        rateTotal = rateTotal.add(rate);
                    }
                }
            }

            // 定义一个变量 用于保存已经累加的 付款金额
            BigDecimal amountTotal = BigDecimal.ZERO;
            // 设置金额
            for(int i=0;i<amountPlanEntry.size();i++){
                DynamicObject entry = amountPlanEntry.get(i);
                //比例
                BigDecimal rate = entry.getBigDecimal(rateKey);
                //变更类型
                String changeType = entry.getString(changeTypeKey);

                BigDecimal amount;// 计算金额：总价 * 付款比例
                if(!"C".equals(changeType)){
                    if (rate != null && BigDecimal.ZERO.compareTo(rate) != 0) {
                        // 处理最后一行应付金额 = 含税总价总金额 - 已经累加的 付款金额
                        if (i == amountPlanEntry.size() - 1 && rateTotal.compareTo(HUNDRED) == 0) {
                            // The last row absorbs rounding only when the non-deleted rates add up
                            // to exactly 100. Example: total 10.00, rates 33.33/33.33/33.34,
                            // precision 2 gives 3.33, 3.33, then 10.00 − 6.66 = 3.34 instead of
                            // the rounded 3.33, so the rows sum to the total. If the rates do not
                            // total 100, every row uses the plain product.
                            amount =  totalAllAmount.subtract(amountTotal);
                        }
                        //非最后一行数据
                        else {
                            // amount = total × rate / 100, rounded half-up to precision, e.g.
                            // 10.00 × 33.33 / 100 = 3.333 becomes 3.33.
                            amount = totalAllAmount.multiply(rate).divide(HUNDRED, precision, RoundingMode.HALF_UP);
                        }
                    } else {
                        // A null or zero rate yields a zero amount, which adds nothing to
                        // amountTotal.
                        amount = BigDecimal.ZERO;
                    }
                    amountTotal = amountTotal.add(amount);
                    // 设置金额
                    entry.set(amountKey, amount);
                }
            }
        }else {
            // 定义计算金额累加值
            BigDecimal amountTotal = BigDecimal.ZERO;

            // 算出 剔除 删除行以后 应付金额合计
            for(DynamicObject entry : amountPlanEntry){
                BigDecimal amount = entry.getBigDecimal(amountKey);
                // 变更类型 删除行类型不参与计算  C表示删除行，由平台定义
                String changeType = entry.getString(changeTypeKey);
                if(!"C".equals(changeType)){
                    if(amount!= null){
                        //设置精度
                        amount= amount.setScale(precision, RoundingMode.HALF_UP);
                        amountTotal = amountTotal.add(amount);
                    }
                }
            }

            // 定义一个变量 用于保存已经累加的 付款比例
            BigDecimal rateTotal = BigDecimal.ZERO;

            // 设置比例
            for(int i = 0; i<amountPlanEntry.size();i++){
                DynamicObject entry = amountPlanEntry.get(i);
                //金额
                BigDecimal amount = entry.getBigDecimal(amountKey);
                //变更类型
                String changeType = entry.getString(changeTypeKey);
                BigDecimal rate ;// 计算比例 ： 应付金额  / 总金额 * 100

                if(!"C".equals(changeType)){
                    // A rate needs a non-zero total and a non-zero amount; otherwise the row's
                    // rate becomes zero.
                    if (amount != null && totalAllAmount.compareTo(BigDecimal.ZERO) != 0 && BigDecimal.ZERO.compareTo(amount) != 0) {
                        // 处理最后一行 比例 = 100 - 已经累加的比例和
                        if (i == amountPlanEntry.size() - 1 && amountTotal.compareTo(totalAllAmount) == 0) {
                            // The last row takes 100 minus the rates already assigned, but only
                            // when the rounded amounts add up exactly to the total. Example: total
                            // 30.00, amounts 10/10/10 give 33.33, 33.33, then 100 − 66.66 = 33.34.
                            rate =  HUNDRED.subtract(rateTotal);
                        }
                        //非最后一行数据
                        else {
                            amount = amount.setScale(precision, RoundingMode.HALF_UP);
                            // rate = amount × 100 / total at two decimals, e.g. 10.00 × 100 /
                            // 30.00 = 33.33.
                            rate = amount.multiply(HUNDRED).divide(totalAllAmount, POINT_MOVE, RoundingMode.HALF_UP);
                        }
                    } else {
                        rate = BigDecimal.ZERO;
                    }
                    rateTotal = rateTotal.add(rate);
                    entry.set(rateKey, rate);
                    // The amount is written back too: rounded for ordinary rows, and as read for
                    // the last-row remainder case and the zero case.
                    entry.set(amountKey,amount);
                }
            }
        }
    }

    /**
     * 重新计算所有分录的金额字段，并汇总单头合计金额
     *
     * @param bill
     * @param propertyKey 记录各个金额属性key的类
     * @return Map<String,BigDecimal> 需要重新设置到单据上的金额数据
     */
    private Map<String, BigDecimal> calcAllAmount(DynamicObject bill, AmountPropertyKey propertyKey) {
        // 如果是null、默认长度8即可
        Map<String, BigDecimal> totalAmountMap = new HashMap<>(8);
        // 如果对象为空，直接返回
        if (bill ==  null) {
            return totalAmountMap;
        }
        // 如果分录为空，直接返回
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
        // Without rows there is nothing to total; the empty map means calcPurOrderAmount sets no
        // header fields.
        if (entry ==  null || entry.isEmpty()) {
            return totalAmountMap;
        }
        // 得到属性Key记录类
        if (propertyKey ==  null) {
            propertyKey = AmountPropertyKey.getInstance();
        }
        // 获取单头的各个金额DynamicProperty
        Map<String, DynamicProperty> headPropertyMap = getAmountProperties(bill,
                propertyKey.getHeadPropertyKeyArray());
        // 获取一条分录的各个金额DynamicProperty
        Map<String, DynamicProperty> entryPropertyMap = getAmountProperties(entry.get(0),
                propertyKey.getEntryPropertyKeyArray());
        // 获取属性为空
        if (headPropertyMap.isEmpty() || entryPropertyMap.isEmpty()) {
            // If no header key or no row key resolves on its type, nothing is recalculated.
            return totalAmountMap;
        }
        // A property absent from the type reads as null here; getAmount then keeps the AmountInfo
        // default, so a missing istax counts as tax-included and a missing rate means no converted
        // amounts.
        Boolean isTax = (Boolean) getValueFast(bill, headPropertyMap.get(propertyKey.getIsTax()));
        BigDecimal exRate = (BigDecimal) getValueFast(bill, headPropertyMap.get(propertyKey.getExChangeRate()));
        DynamicObject settleCurrency = (DynamicObject) getValueFast(bill,
                headPropertyMap.get(propertyKey.getSettleCurrency()));
        // Row amounts are rounded to the settle currency's amount precision and the converted cur*
        // amounts to the transaction currency's; a null precision leaves AmountInfo at 10.
        Integer settleAmtPrecision = (settleCurrency == null) ? null : settleCurrency.getInt("amtprecision");
        Integer settlePricePrecision = (settleCurrency == null) ? null : settleCurrency.getInt("priceprecision");
        DynamicObject currency = (DynamicObject) getValueFast(bill, headPropertyMap.get(propertyKey.getCurrency()));
        Integer currencyAmtPrecision = (currency == null) ? null : currency.getInt("amtprecision");
        String exchangeType = (String) getValueFast(bill, headPropertyMap.get(propertyKey.getExchangeType()));
        // An exchange type of "1" makes conversions divide by the rate instead of multiplying.
        boolean isIndirectRate = "1".equals(exchangeType);
        // 用于累计总计金额
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAllAmount = BigDecimal.ZERO;
        for (DynamicObject row : entry) {
            // 开始处理每一行的金额字段
            BigDecimal qty = (BigDecimal) getValueFast(row, entryPropertyMap.get(propertyKey.getQty()));
            BigDecimal price = (BigDecimal) getValueFast(row, entryPropertyMap.get(propertyKey.getPrice()));
            BigDecimal priceAndTax = (BigDecimal) getValueFast(row,
                    entryPropertyMap.get(propertyKey.getPriceAndTax()));
            BigDecimal taxRate = (BigDecimal) getValueFast(row, entryPropertyMap.get(propertyKey.getTaxRate()));
            String discountType = (String) getValueFast(row, entryPropertyMap.get(propertyKey.getDiscountType()));
            BigDecimal discountRate = (BigDecimal) getValueFast(row,
                    entryPropertyMap.get(propertyKey.getDiscountRate()));
            // 得到单行的金额明细
            AmountInfo amountInfo = getAmount(isTax, qty, price, priceAndTax, taxRate, discountType, discountRate, exRate,
                    settlePricePrecision, settleAmtPrecision, currencyAmtPrecision, isIndirectRate, propertyKey);
            // 批量设置行的金额字段
            batchSetAmountValue(row, entryPropertyMap, amountInfo.getAmountKV());
            // Every row, deleted ones included, already had its amount fields rewritten; the
            // change type is checked only afterwards, to keep deleted rows ("C") out of the header
            // totals.
            String changeType = (String) getValueFast(row, entryPropertyMap.get(propertyKey.getChangeType()));
            if (changeType != null && "C".equals(changeType)) {
                continue;
            }
            // 累计到总金额中
            totalAmount = totalAmount.add(amountInfo.getAmount());
            totalTaxAmount = totalTaxAmount.add(amountInfo.getTaxAmount());
            totalAllAmount = totalAllAmount.add(amountInfo.getAmountAndTax());
        }

        // 将属性名合并至结果集中
        mapPutNotNull(totalAmountMap, propertyKey.getTotalAmount(), totalAmount);
        mapPutNotNull(totalAmountMap, propertyKey.getTotalTaxAmount(), totalTaxAmount);
        mapPutNotNull(totalAmountMap, propertyKey.getTotalAllAmount(), totalAllAmount);
        // None of the three totals can be null, since each starts at zero, so all three are
        // returned whenever their keys are set.
        return totalAmountMap;

    }

    /**
     * 空指针安全
     *
     * @param dynamicObject
     * @param property
     * @return
     */
    private Object getValueFast(DynamicObject dynamicObject, DynamicProperty property) {
        // An unresolved property reads as null instead of failing, and getAmount treats that as an
        // argument that was not given.
        if (property ==  null) {
            return null;
        }
        return property.getValueFast(dynamicObject);
    }

    /**
     * 放入集合安全，无空值
     *
     * @param map
     * @param key
     * @param value
     */
    private <T> void mapPutNotNull(Map<String, T> map, String key, T value) {
        // Drops properties the type lacks and totals without a key, so later lookups and bill.set
        // calls only see real entries.
        if (key ==  null || value ==  null) {
            return;
        }
        map.put(key, value);
    }

    /**
     * Resolves each key once against the object's type so values can be read and written through
     * DynamicProperty without a lookup per row; keys whose property is null are left out. For
     * rows, the first row's type stands for every row of the collection.
     */
    private Map<String, DynamicProperty> getAmountProperties(DynamicObject dynamicObject, String[] propertyKeys) {
        // 默认长度16基本可以应付任何情况
        Map<String, DynamicProperty> propertyMap = new HashMap<>(16);
        DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
        for (String propertyKey : propertyKeys) {
            mapPutNotNull(propertyMap, propertyKey, dynamicObjectType.getProperty(propertyKey));
        }
        return propertyMap;
    }

    /**
     * 批量设置金额值
     *
     * @param dynamicObject
     * @param amountKV
     */
    private void batchSetAmountValue(DynamicObject dynamicObject, Map<String, DynamicProperty> propertyMap,
                                     Map<String, Object> amountKV) {
        if (amountKV ==  null || amountKV.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> entry : amountKV.entrySet()) {
            // Keys in amountKV without a resolved row property are skipped by setValueFast, so
            // only fields present on the row type are written.
            setValueFast(dynamicObject, propertyMap.get(entry.getKey()), entry.getValue());
        }
    }

    /**
     * 空指针安全
     *
     * @param dynamicObject
     * @param property
     * @param value
     */
    private void setValueFast(DynamicObject dynamicObject, DynamicProperty property, Object value) {
        if (property ==  null) {
            return;
        }
        property.setValueFast(dynamicObject, value);
    }

    /**
     * Holds the inputs for one row and its results. The defaults matter: isTax starts true, the
     * precisions start at 10 and the exchange rate starts at zero, so any input that getAmount
     * receives as null leaves these values in place. amountKV collects field key to value pairs
     * that batchSetAmountValue later writes onto the row.
     */
    public class AmountInfo {
        // 默认含税，false时为 不含税
        private boolean isTax = true;
        // 数量
        private BigDecimal qty = ZERO;
        // 不含税单价
        private BigDecimal price = ZERO;
        // 含税单价
        private BigDecimal priceAndTax = ZERO;
        // 税率
        private BigDecimal taxRate = ZERO;
        // 折扣类型，A百分比、B/C单位折扣额
        private String discountType = "";
        // 折扣率值，discountType=A时为百分比值
        private BigDecimal discountRate = ZERO;
        // 结算币别精度
        private int settleAmtPrecision = 10;
        // 结算币别不含税单价精度
        private int settlePricePrecision = 10;
        // 原币币别金额精度
        private int currencyAmtPrecision = 10;
        // 汇率
        private BigDecimal exChangeRate = ZERO;
        // 是否间接汇率
        private boolean indirectExRate;
        // 不含税金额
        private BigDecimal amount = ZERO;
        // 税额
        private BigDecimal taxAmount = ZERO;
        // 折扣额
        private BigDecimal discountAmount = ZERO;
        // 含税金额
        private BigDecimal amountAndTax = ZERO;
        // 按原币计算的不含税金额
        private BigDecimal curAmount = ZERO;
        // 按原币计算的税额
        private BigDecimal curTaxAmount = ZERO;
        // 按原币计算的含税金额
        private BigDecimal curAmountAndTax = ZERO;
        // 记录需要的金额属性key，不设置时，按照默认逻辑处理，不影响精度
        private AmountPropertyKey propertyKey;
        // 需要设置的金额字段键值对
        private Map<String, Object> amountKV;


        public boolean isTax() {
            return isTax;
        }

        public BigDecimal getQty() {
            return qty;
        }

        public BigDecimal getPrice() {
            return price;
        }

        public BigDecimal getPriceAndTax() {
            return priceAndTax;
        }

        public BigDecimal getTaxRate() {
            return taxRate;
        }

        public String getDiscountType() {
            return discountType;
        }

        public BigDecimal getDiscountRate() {
            return discountRate;
        }

        public int getSettleAmtPrecision() {
            return settleAmtPrecision;
        }

        public int getSettlePricePrecision() {
            return settlePricePrecision;
        }

        public int getCurrencyAmtPrecision() {
            return currencyAmtPrecision;
        }

        public BigDecimal getExChangeRate() {
            return exChangeRate;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public BigDecimal getTaxAmount() {
            return taxAmount;
        }

        public BigDecimal getDiscountAmount() {
            return discountAmount;
        }

        public BigDecimal getAmountAndTax() {
            return amountAndTax;
        }

        public BigDecimal getCurAmount() {
            return curAmount;
        }

        public BigDecimal getCurTaxAmount() {
            return curTaxAmount;
        }

        public BigDecimal getCurAmountAndTax() {
            return curAmountAndTax;
        }

        public void setTax(boolean isTax) {
            this.isTax = isTax;
        }

        public void setQty(BigDecimal qty) {
            this.qty = qty;
        }

        public void setPrice(BigDecimal price) {
            this.price = price;
        }

        public void setPriceAndTax(BigDecimal priceAndTax) {
            this.priceAndTax = priceAndTax;
        }

        public void setTaxRate(BigDecimal taxRate) {
            this.taxRate = taxRate;
        }

        public void setDiscountType(String discountType) {
            this.discountType = discountType;
        }

        public void setDiscountRate(BigDecimal discountRate) {
            this.discountRate = discountRate;
        }

        public void setSettleAmtPrecision(int settleAmtPrecision) {
            this.settleAmtPrecision = settleAmtPrecision;
        }

        public void setSettlePricePrecision(int settlePricePrecision) {
            this.settlePricePrecision = settlePricePrecision;
        }

        public void setCurrencyAmtPrecision(int currencyAmtPrecision) {
            this.currencyAmtPrecision = currencyAmtPrecision;
        }

        public void setExChangeRate(BigDecimal exChangeRate) {
            this.exChangeRate = exChangeRate;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public void setTaxAmount(BigDecimal taxAmount) {
            this.taxAmount = taxAmount;
        }

        public void setDiscountAmount(BigDecimal discountAmount) {
            this.discountAmount = discountAmount;
        }

        public void setAmountAndTax(BigDecimal amountAndTax) {
            this.amountAndTax = amountAndTax;
        }

        public void setCurAmount(BigDecimal curAmount) {
            this.curAmount = curAmount;
        }

        public void setCurTaxAmount(BigDecimal curTaxAmount) {
            this.curTaxAmount = curTaxAmount;
        }

        public void setCurAmountAndTax(BigDecimal curAmountAndTax) {
            this.curAmountAndTax = curAmountAndTax;
        }

        public boolean getIndirectExRate() {
            return indirectExRate;
        }

        public void setIndirectExRate(boolean indirectExRate) {
            this.indirectExRate = indirectExRate;
        }

        public AmountPropertyKey getPropertyKey() {
            return propertyKey;
        }

        public void setPropertyKey(AmountPropertyKey propertyKey) {
            this.propertyKey = propertyKey;
        }

        public Map<String, Object> getAmountKV() {
            return amountKV;
        }

        /**
         * Null keys are ignored, and the map is created on the first put, so getAmountKV returns
         * null until something has been stored.
         */
        public void put(String key, Object value) {
            if (key ==  null) {
                return;
            }
            if (amountKV ==  null) {
                amountKV = new HashMap<>(16);
            }
            amountKV.put(key, value);
        }
    }

    /**
     * 获取金额，参数放置到AmountInfo中计算
     * 各参数为null时作为不传该参数处理
     * 其中isIndirectExRate为true时，金额除以汇率换算，否则乘以汇率换算
     *
     */
    private AmountInfo getAmount(Boolean isTax, BigDecimal qty, BigDecimal price, BigDecimal priceAndTax,
                                 BigDecimal taxRate, String discountType, BigDecimal discountRate, BigDecimal exRate, Integer settlePricePrecision,
                                 Integer settleAmtPrecision, Integer currencyAmtPrecision, Boolean isIndirectExRate, AmountPropertyKey propertyKey) {
        // Copies only non-null arguments onto a fresh AmountInfo (non-empty for discountType),
        // then delegates to the core calculation.
        AmountInfo amountInfo = new AmountInfo();
        if (isTax != null) {
            amountInfo.setTax(isTax);
        }
        if (qty != null) {
            amountInfo.setQty(qty);
        }
        if (price != null) {
            amountInfo.setPrice(price);
        }
        if (priceAndTax != null) {
            amountInfo.setPriceAndTax(priceAndTax);
        }
        if (taxRate != null) {
            amountInfo.setTaxRate(taxRate);
        }
        if (!StringUtils.isEmpty(discountType)) {
            amountInfo.setDiscountType(discountType);
        }
        if (discountRate != null) {
            amountInfo.setDiscountRate(discountRate);
        }
        if (exRate != null) {
            amountInfo.setExChangeRate(exRate);
        }
        if (settlePricePrecision != null) {
            amountInfo.setSettlePricePrecision(settlePricePrecision);
        }
        if (settleAmtPrecision != null) {
            amountInfo.setSettleAmtPrecision(settleAmtPrecision);
        }
        if (currencyAmtPrecision != null) {
            amountInfo.setCurrencyAmtPrecision(currencyAmtPrecision);
        }
        if (isIndirectExRate != null) {
            amountInfo.setIndirectExRate(isIndirectExRate);
        }
        if (propertyKey != null) {
            amountInfo.setPropertyKey(propertyKey);
        }
        return getAmount(amountInfo);
    }

    /**
     * 金额计算的核心方法，参数放置在AmountInfo中
     * 1、含税时按含税单价计算价税合计，再倒算税额和不含税金额
     * 2、不含税时按不含税单价计算不含税金额，再计算税额和价税合计
     * 3、有汇率时同时计算原币金额
     *
     */
    private AmountInfo getAmount(AmountInfo amountInfo) {
        boolean isTax = amountInfo.isTax();
        BigDecimal qty = amountInfo.getQty();
        BigDecimal price = amountInfo.getPrice();
        BigDecimal priceAndTax = amountInfo.getPriceAndTax();
        // The percentage becomes a fraction by a decimal shift, e.g. 13 becomes 0.13, with no
        // rounding.
        BigDecimal taxRate = div100(amountInfo.getTaxRate());
        String discountType = amountInfo.getDiscountType();
        BigDecimal discountRate = amountInfo.getDiscountRate();
        int settleAmtPrecision = amountInfo.getSettleAmtPrecision();
        // Unit prices in this calculation are always rounded to 10 decimals.
        int settlePricePrecision = 10;
        AmountPropertyKey propertyKey = amountInfo.getPropertyKey();
        if (propertyKey == null) {
            propertyKey = AmountPropertyKey.getInstance();
        }
        BigDecimal amount = BigDecimal.ZERO;// 分录不含税金额
        BigDecimal taxAmount = BigDecimal.ZERO;// 分录税额
        BigDecimal discountAmount = BigDecimal.ZERO;
        BigDecimal amountAndTax = BigDecimal.ZERO;
        // isNotBlank treats null and any zero value (0, 0.00) alike, so a zero qty takes the else
        // branch, which only normalizes the prices.
        if (isNotBlank(qty)) {
            if (isTax && isNotBlank(priceAndTax)) {
                // The net price is derived from the tax-included price, e.g. 11.3 at 13% gives
                // 10.0000000000.
                price = priceAndTax.divide(BigDecimal.ONE.add(taxRate), settlePricePrecision, RoundingMode.HALF_UP);
                // A blank discount type or the literal "NULL" means no discount.
                if (StringUtils.isBlank(discountType) || discountType.equals( "NULL")) {
                    amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                } else if ("A".equals(discountType)) {
                    // 折扣比例
                    if (isBlank(discountRate)) {
                        amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    } else {
                        // Tax-included example with type A: qty 10, priceandtax 11.3, rate 13,
                        // discount 10, precision 2 gives discount 0.10, discountamount 11.30 and
                        // amountandtax 113 − 11.30 = 101.70. Tax is then 101.70/1.13 = 90 × 0.13 =
                        // 11.70, and amount is 90.00.
                        discountRate = div100(discountRate);
                        discountAmount = qty.multiply(priceAndTax).multiply(discountRate).setScale(settleAmtPrecision,
                                RoundingMode.HALF_UP);
                        // 保留两位小数的100%减去百分比为0，特殊处理
                        if (BigDecimal.ONE.compareTo(discountRate) == 0) {
                            // At a 100% discount both operands are rounded before subtracting,
                            // giving zero at the amount scale.
                            amountAndTax = qty.multiply(priceAndTax)
                                    .setScale(settleAmtPrecision, RoundingMode.HALF_UP).subtract(discountAmount);
                        } else {
                            amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount).setScale(settleAmtPrecision,
                                    RoundingMode.HALF_UP);
                        }
                    }
                } else if ("B".equals(discountType) || "C".equals(discountType)) {
                    // 折扣金额 直接减折扣额，折扣额 = 数量*单位折扣额
                    if (isBlank(discountRate)) {
                        amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    } else {
                        // For types B or C, discountrate holds a per-unit amount, e.g. qty 10 ×
                        // 2.5 = 25.00 taken off the gross.
                        discountAmount = qty.multiply(discountRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                        if (priceAndTax.compareTo(discountRate) == 0) {
                            // When the discount equals the unit price, the same round-first
                            // handling as the 100% case applies.
                            amountAndTax = qty.multiply(priceAndTax)
                                    .setScale(settleAmtPrecision, RoundingMode.HALF_UP).subtract(discountAmount);
                        } else {
                            amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount).setScale(settleAmtPrecision,
                                    RoundingMode.HALF_UP);
                        }
                    }
                }
                // Tax is backed out of the discounted total with a 10-decimal intermediate, and
                // the net amount is the difference, so amount + tax = amountandtax exactly. For a
                // discount type other than A, B, C or blank, amountAndTax stays zero.
                taxAmount = amountAndTax.divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP).multiply(taxRate)
                        .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                amount = amountAndTax.subtract(taxAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
            } else if (!isTax && isNotBlank(price)) {
                // On the tax-exclusive path the tax-included price is derived from the net price,
                // e.g. 100 at 13% gives 113.
                priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(settlePricePrecision,
                        RoundingMode.HALF_UP);
                if (StringUtils.isBlank(discountType) || discountType.equals("NULL")) {
                    // Example without discount: qty 10, price 100, rate 13 gives amount 1000.00,
                    // tax 130.00 and total 1130.00.
                    amount = qty.multiply(price).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                } else if ("A".equals(discountType)) {
                    // 折扣比例
                    if (isBlank(discountRate)) {
                        amount = qty.multiply(price).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    } else {
                        discountRate = div100(discountRate);
                        // Type A on net prices: discountamount is measured on the tax-included
                        // price, while amount keeps (1 − discount) of the net gross. For example,
                        // qty 10, price 100, rate 13 and discount 10 give discountamount 113.00
                        // and amount 900.00.
                        discountAmount = qty.multiply(priceAndTax).multiply(discountRate).setScale(settleAmtPrecision,
                                RoundingMode.HALF_UP);
                        amount = qty.multiply(price).multiply(BigDecimal.ONE.subtract(discountRate))
                                .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    }
                } else if ("B".equals(discountType) || "C".equals(discountType)) {
                    // 折扣金额 直接减折扣额，折扣额 = 数量 * 单位折扣额 （折扣额含税）
                    if (isBlank(discountRate)) {
                        amount = qty.multiply(price).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    } else {
                        // Type B or C on net prices: the per-unit discount is grossed up by tax,
                        // e.g. qty 10, unit discount 5, rate 13 gives 56.50, while amount = 10 ×
                        // (100 − 5) = 950.00.
                        discountAmount = qty.multiply(discountRate).multiply(BigDecimal.ONE.add(taxRate)).setScale(settleAmtPrecision,
                                RoundingMode.HALF_UP);
                        amount = qty.multiply(price.subtract(discountRate)).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    }
                }
                // Tax is computed on the net amount and then added, the reverse of the
                // tax-included path.
                taxAmount = amount.multiply(taxRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                amountAndTax = amount.add(taxAmount);
                amountAndTax = amountAndTax.setScale(settleAmtPrecision, RoundingMode.HALF_UP);
            } else {
                // 单价为空或为0时，一律置为0
                priceAndTax = BigDecimal.ZERO;
                // With no usable price both prices become zero and the amounts stay zero; the cur*
                // fields are still written, as zeros.
                price = BigDecimal.ZERO;
            }
            // Converts the row results into the cur* fields and records them in amountKV.
            setCurrencyAmount(isTax, amount, taxAmount, amountAndTax, amountInfo, propertyKey);
        } else {
            if (isTax && isNotBlank(priceAndTax)) {
                // With a zero qty the prices are only rounded and made consistent with each other;
                // the amounts remain zero.
                priceAndTax = priceAndTax.setScale(settlePricePrecision, RoundingMode.HALF_UP);
                price = priceAndTax.divide(BigDecimal.ONE.add(taxRate), settlePricePrecision, RoundingMode.HALF_UP);
            } else if (!isTax && isNotBlank(price)) {
                price = price.setScale(settlePricePrecision, RoundingMode.HALF_UP);
                priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(settlePricePrecision,
                        RoundingMode.HALF_UP);
            } else {
                // 单价为空或为0时，一律置为0
                priceAndTax = BigDecimal.ZERO;
                price = BigDecimal.ZERO;
            }
            // 数量为空时原币金额直接置0
            amountInfo.put(propertyKey.getCurAmount(), BigDecimal.ZERO);
            amountInfo.put(propertyKey.getCurTaxAmount(), BigDecimal.ZERO);
            amountInfo.put(propertyKey.getCurAmountAndTax(), BigDecimal.ZERO);
        }
        amountInfo.setPrice(price);
        amountInfo.setPriceAndTax(priceAndTax);
        amountInfo.setAmount(amount);
        amountInfo.setDiscountAmount(discountAmount);
        amountInfo.setTaxAmount(taxAmount);
        amountInfo.setAmountAndTax(amountAndTax);

        // 计算过程中如果有属性key则设置
        if (isTax) {
            amountInfo.put(propertyKey.getPrice(), price);
        } else {
            amountInfo.put(propertyKey.getPriceAndTax(), priceAndTax);
        }
        // Amounts and discount are written even when zero, replacing the converted values.
        amountInfo.put(propertyKey.getAmount(), amount);
        amountInfo.put(propertyKey.getDiscountAmount(), discountAmount);
        amountInfo.put(propertyKey.getTaxAmount(), taxAmount);
        amountInfo.put(propertyKey.getAmountAndTax(), amountAndTax);
        return amountInfo;
    }

    /**
     * @param isTax
     * @param amount
     * @param taxAmount
     * @param amountAndTax
     * @param amountInfo
     * @param propertyKey
     * @return void
     * @description 设置原币金额
     */
    private void setCurrencyAmount(boolean isTax, BigDecimal amount, BigDecimal taxAmount, BigDecimal amountAndTax,
                                   AmountInfo amountInfo, AmountPropertyKey propertyKey) {
        // 汇率
        BigDecimal exChangeRate = amountInfo.getExChangeRate();
        BigDecimal curAmount = BigDecimal.ZERO, curAmountAndTax = BigDecimal.ZERO, curTaxAmount = BigDecimal.ZERO;
        // Nothing is converted at a zero rate, which is also the default, and the cur* fields are
        // then written as zero.
        if (!isZero(exChangeRate)) {
            int currencyAmtPrecision = amountInfo.getCurrencyAmtPrecision();
            boolean indirectRate = amountInfo.getIndirectExRate();
            curTaxAmount = convertByExRate(taxAmount, exChangeRate, indirectRate, currencyAmtPrecision);
            // Tax-included rows convert the total and take the net as a difference: at direct rate
            // 7, total 113.00 becomes 791.00, tax 13.00 becomes 91.00 and net is 700.00.
            // Tax-exclusive rows convert the net and add the tax, so the three cur amounts always
            // add up.
            if (isTax) {// 有税时，用含税金额减去原币税额
                curAmountAndTax = convertByExRate(amountAndTax, exChangeRate, indirectRate, currencyAmtPrecision);
                curAmount = curAmountAndTax.subtract(curTaxAmount);
            } else {
                curAmount = convertByExRate(amount, exChangeRate, indirectRate, currencyAmtPrecision);
                curAmountAndTax = curAmount.add(curTaxAmount);
            }
            amountInfo.setCurAmount(curAmount);
            amountInfo.setCurTaxAmount(curTaxAmount);
            amountInfo.setCurAmountAndTax(curAmountAndTax);
        }
        // 无汇率时原币金额为0
        amountInfo.put(propertyKey.getCurAmount(), curAmount);
        amountInfo.put(propertyKey.getCurTaxAmount(), curTaxAmount);
        amountInfo.put(propertyKey.getCurAmountAndTax(), curAmountAndTax);
    }

    private BigDecimal convertByExRate(BigDecimal money, BigDecimal exRate, boolean isIndirectRate, int amtPrecision) {
        return convertByExRate(money, exRate, isIndirectRate, amtPrecision, RoundingMode.HALF_UP);
    }

    /**
     *
     * @param money
     * @param exRate
     * @param isIndirectRate
     * @param amtPrecision
     * @param roundingMode
     * @return java.math.BigDecimal
     * @description 按当前汇率计算货币，该方法不包含其他校验，请校验后调用
     */
    private BigDecimal convertByExRate(BigDecimal money, BigDecimal exRate, boolean isIndirectRate, int amtPrecision,
                                       RoundingMode roundingMode) {
        // A zero rate forces the multiply path, so the result is zero rather than a division by
        // zero.
        if (isZero(exRate)) {
            isIndirectRate = false;
        }
        if (isIndirectRate) {
            // An indirect quote divides, e.g. 700 / 7 = 100 at amtPrecision; a direct quote
            // multiplies, 100 × 7 = 700.
            return money.divide(exRate, amtPrecision, roundingMode);
        } else {
            return money.multiply(exRate).setScale(amtPrecision, roundingMode);
        }
    }

    /**
     * 除以100，用于单据转换成小数值
     *
     * @param num
     * @return
     */
    private BigDecimal div100(BigDecimal num) {
       // Shifts the decimal point two places with no rounding, e.g. 13 becomes 0.13 and 12.5
       // becomes 0.125.
       return num.movePointLeft(POINT_MOVE);
    }

    /**
     * 判断非空
     *
     * @param num
     * @return
     */
    private boolean isNotBlank(BigDecimal num) {
        return !isBlank(num);
    }

    /**
     * 判断为空
     *
     * @param num
     * @return
     */
    private boolean isBlank(BigDecimal num) {
        // Null and zero both count as blank, so callers treat a missing value like a zero one.
        if (num == null) {
            return true;
        }
        return isZero(num);
    }

    /**
     * 判断数值是否为0.00
     *
     * @param num
     * @return
     */
    private boolean isZero(BigDecimal num) {
        // The comparison ignores scale, so 0, 0.00 and 0E-10 all count as zero.
        return equals(num, ZERO);
    }

    /**
     * 判断两个数值是否相等
     *
     * @param num1
     * @param num2
     * @return
     */
    private boolean equals(BigDecimal num1, BigDecimal num2) {
        // Two nulls are equal; a null is never equal to a number.
        if (num1 == null && num2 == null) {
            return true;
        } else if (num1 == null || num2 ==  null) {
            return false;
        }
        // Compares values with compareTo, so 1.0 equals 1.00 here, unlike BigDecimal.equals.
        return num1.compareTo(num2) == 0;
    }
}
