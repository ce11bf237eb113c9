/*
 * Rebuilds the BOM-expanded rows of component lists (stock bills) during an update operation and
 * saves the result. Before the transaction it reloads each valid bill and its source order. It
 * then drops the rows flagged isbomextend, together with the replacement rows linked to them, and
 * expands the BOM again through the shared utilities. After that it renumbers the rows,
 * recalculates used and work-in-process quantities and copies operation data from the matching
 * manufacturing technics. The rebuilt bills are kept in updatedataEntities:
 * beginOperationTransaction passes them to quantity replacement and saves them, and
 * afterExecuteOperationTransaction runs them through a separate save operation. For pom_mftstock
 * bills, empty cost center fields are also filled from the cost center service, with results
 * matched to bills and rows by position.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.business.ReplaceByQtyClient;
import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bd.mpdm.common.mftorderbom.utils.CreateStockCardUtils;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.tuple.Pair;

public class StockUpdateOp extends AbstractOperationServicePlugIn {
    private final static Log logger = LogFactory.getLog(StockUpdateOp.class);
    /**
     * Bills rebuilt in beforeExecuteOperationTransaction. It is the only state handed on to
     * beginOperationTransaction (quantity replacement and save), afterExecuteOperationTransaction
     * (follow-up save) and costCenterFill. It is cleared at the start of every
     * beforeExecuteOperationTransaction run.
     */
    private List<DynamicObject> updatedataEntities = new ArrayList<>();
    /**
     * Name of the bill's entry collection; it is also the prefix for the entry fields loaded in
     * onPreparePropertys.
     */
    private static final String KEY_BILLENTRY = "stockentry";
    /**
     * Header field holding the source order id as a string; it is parsed as a long to load orders
     * and compared as a string to match orders to bills.
     */
    private static final String KEY_ORDERID = "orderid";
    /**
     * Pattern for the optional BOM expansion time read from the operate option; a string that
     * doesn't match makes setExpendBomTime throw.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Name of the operate-option variable that carries that expansion time.
     */
    private static final String EXPENDBOMTIME = "expendbomtime";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the header and entry fields that the validator and the later steps read, so the
        // platform loads them into the operation's data entities.
        List<String> filds = e.getFieldKeys();
        filds.add(KEY_BILLENTRY);
        filds.add("billstatus");
        filds.add(KEY_ORDERID);
        filds.add("orderentryid");
        filds.add("transactiontypeid");
        filds.add("mftdeptorgid");

        // Each entry field is added as a dotted path, e.g. isbomextend becomes
        // stockentry.isbomextend.
        String[] stockchange = getStockchangeentryfields();
        for (int i = 0; i < stockchange.length; i++) {
            filds.add(KEY_BILLENTRY + "." + stockchange[i]);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers StockUpdateOnAddVal; the later phases work only on
        // e.getValidExtDataEntities(), the entities left after validation.
        e.addValidator(new StockUpdateOnAddVal());
    }

    /**
     * 按BOM重新展开并更新组件清单
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // objs is only checked for null; all work below reads getValidExtDataEntities instead.
        final DynamicObject[] objs = e.getDataEntities();
        if (objs == null)
            return;
        // The bill entity name chooses the order entity to load, the expansion routine and whether
        // cost center filling runs.
        String stockname = this.billEntityType.getName();
        // 构建数据包
        List<DynamicObject> orderList = new ArrayList<>(16);
        // 加载源单
        loadMtfOrders(e.getValidExtDataEntities(), stockname, orderList);
        // 加载组件清单
        Map<Object, DynamicObject> stocks = this.loadMtfStocks(e.getValidExtDataEntities(), stockname);
        // The later phases act on whatever this list holds, so it starts empty here.
        this.updatedataEntities.clear();
        // 构建数据包，执行替换
        List<DynamicObject> saveBomStocks = new ArrayList<>(16);
        // baseData is the shared context for expansion: it receives the expansion time, the orders
        // and the bills to expand, and it returns per-order errors.
        OrderBaseData baseData = new OrderBaseData();
        //设置BOM展开时间
        this.setExpendBomTime(baseData);
        // The orders are handed over before the expansion calls below, which receive the same
        // baseData.
        CreateStockUtils.putOrderMap(orderList, baseData, stockname);
        // Only entities that passed validation are rebuilt.
        for (ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {
            DynamicObject stock = dataEntity.getDataEntity();
            // 取已加载的组件清单原单
            DynamicObject newstock = stocks.get(stock.getPkValue());
            // 删除组件清单中BOM展开的行
            this.deleteStock(newstock);
            // The freshly loaded copy, not the operation's own entity, is cleared of BOM rows,
            // expanded and later saved.
            saveBomStocks.add(newstock);
        }

        // 组件bom展开
        if (!saveBomStocks.isEmpty()) {
            // The bills are stored in baseData and also passed directly to the expansion routine.
            baseData.setSaveStocks(saveBomStocks);
            logger.info("更新组件清单按bom展开开始。");
            // pom_mrostock bills expand through expandGKStocks; every other entity name uses
            // expandBomStocks.
            if (stockname.equals("pom_mrostock")) {
                CreateStockCardUtils.expandGKStocks(saveBomStocks, baseData, stockname);
            } else {
                CreateStockByBomUtils.expandBomStocks(saveBomStocks, baseData);
            }
            // Expansion errors are keyed by order id. Each valid bill whose orderid is numeric and
            // has an error adds a message built from its billno and the error text. The
            // comma-joined list aborts the operation before anything is added to
            // updatedataEntities or saved. Example: two failing bills B1 and B2 give
            // "B1：msg1,B2：msg2".
            if (!baseData.getOrderErrInfoMap().isEmpty()) {
                Map<Long, String> orderErrInfoMap = baseData.getOrderErrInfoMap();
                List<String> errList = new LinkedList<>();
                List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
                for (ExtendedDataEntity dataEntity : validExtDataEntities) {
                    DynamicObject mftstock = dataEntity.getDataEntity();
                    String orderEntryId = mftstock.getString(KEY_ORDERID);
                    if (StringUtils.isNumeric(orderEntryId) && orderErrInfoMap.containsKey(Long.valueOf(orderEntryId))) {
                        errList.add(String.format(ResManager.loadKDString("%1$s：%2$s", "StockUpdateOp_0", "bd-mpdm-opplugin", new Object[0]), mftstock.getString("billno"), orderErrInfoMap.get(Long.valueOf(orderEntryId))));
                    }
                }

                throw new KDBizException(String.join(",", errList));
            }
            logger.info("更新组件清单按bom展开结束。");
            // Renumbering and quantity recalculation run after expansion, so the newly added rows
            // are included.
            for (DynamicObject saveBomStock : saveBomStocks) {
                this.updateStockNewSeq(saveBomStock);
            }

            logger.info("更新组件清单工序信息开始。");
            // Operation data is matched per entry, so it is copied only after expansion has
            // produced the final rows.
            updateManfetchId(saveBomStocks);
            logger.info("更新组件清单工序信息结束。");

            // Only bills that got through expansion without errors reach the list that the later
            // phases read.
            for (DynamicObject saveBomStock : saveBomStocks) {
                updatedataEntities.add(saveBomStock);
            }
        }
        // Cost center filling runs only for pom_mftstock and only after the list is filled,
        // because costCenterFill reads updatedataEntities.
        if (this.billEntityType.getName().equals("pom_mftstock")) {
            this.costCenterFill();
        }

    }

    /**
     * Limits operation updates to bills whose billstatus is not A. It loads the technics of their
     * order entries, then copies operation data into their entries.
     */
    private void updateManfetchId(List<DynamicObject> saveBomStocks) {
        Set<DynamicObject> bills = saveBomStocks.stream().filter(x -> !Objects.equals(x.get("billstatus"), "A")).collect(Collectors.toSet());
        Map<Object, List<DynamicObject>> manfetchs = getManfetch(bills);
        updateStockManfetchId(manfetchs, bills);
    }

    /**
     * For each entry, picks the operation row whose oprparent equals the entry's processseq and
     * whose oprno equals its oprno, skipping rows flagged oprinvalid. When none matches, it falls
     * back to the lowest-numbered valid operation under the process sequences of type A. The
     * chosen row's data is written to the entry. Entries with no technics or no candidate keep
     * their values.
     */
    private void updateStockManfetchId(Map<Object, List<DynamicObject>> manfetchs, Set<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection stockentry = bill.getDynamicObjectCollection("stockentry");
            DynamicObject orderentryid = bill.getDynamicObject("orderentryid");
            String name = bill.getDataEntityType().getName();
            // Only these two stock entities are updated; bills of other entities and bills without
            // an order entry are skipped.
            Set<String> billnames = new HashSet<String>() {{
                add("pom_mftstock");
                add("om_mftstock");
            }};
            if (Objects.isNull(orderentryid) || !billnames.contains(name)) {
                continue;
            }
            for (DynamicObject entry : stockentry) {
                // Technics are grouped by order entry pk in getManfetch, so a missing key means no
                // technics for this order entry.
                List<DynamicObject> fetchs = manfetchs.get(orderentryid.getPkValue());
                if (Objects.isNull(fetchs)) {
                    continue;
                }
                String processseq = entry.getString("processseq");
                String oprno = entry.getString("oprno");
                DynamicObjectCollection findEntry = null;
                // The operation rows of all technics for the order entry are gathered into the
                // first technic's oprentryentity collection, which is then searched.
                for (DynamicObject fetch : fetchs) {
                    DynamicObjectCollection oprentryentity = fetch.getDynamicObjectCollection("oprentryentity");
                    if (Objects.isNull(findEntry)) {
                        findEntry = oprentryentity;
                        continue;
                    }
                    findEntry.addAll(oprentryentity);
                }
                if (Objects.isNull(findEntry)) {
                    continue;
                }
                DynamicObject ponitWork = null;
                Optional<DynamicObject> pointWorkPlanEntrys = findEntry.stream()
                        .filter(t -> Objects.equals(processseq, t.getString("oprparent"))
                                && Objects.equals(oprno, t.getString("oprno"))
                                && !t.getBoolean("oprinvalid")).findFirst();
                if (Objects.equals(name, "prop_mftstock")) {
                    pointWorkPlanEntrys = findEntry.stream()
                            .filter(t -> kd.bos.dataentity.utils.StringUtils.equals(t.getString("oprno"), oprno)
                                    && !t.getBoolean("oprinvalid")).findFirst();
                }
                if (pointWorkPlanEntrys.isPresent()) {
                    ponitWork = pointWorkPlanEntrys.get();
                } else {
                    // Fallback: for every process sequence of type A across the technics, collect
                    // its operation rows that are not flagged invalid.
                    List<DynamicObject> minOprList = new ArrayList<>();
                    for (DynamicObject pro : fetchs) {
                        DynamicObjectCollection pros = pro.getDynamicObjectCollection("proentryentity");
                        for (DynamicObject dynamicObject : pros) {
                            if ("A".equals(dynamicObject.getString("processseqtype"))) {
                                List<DynamicObject> collect = findEntry.stream().filter(var ->
                                        dynamicObject.getString("processseq").equals(var.get("oprparent"))
                                                && !var.getBoolean("oprinvalid")
                                ).collect(Collectors.toList());

                                minOprList.addAll(collect);
                            }
                        }
                    }
                    // oprno is compared as an int, so 10 beats 20 and 5 beats 10. With no
                    // candidates ponitWork stays null and the entry is left unchanged.
                    Optional<DynamicObject> min = minOprList.stream().min(Comparator.comparing(var -> var.getInt("oprno")));
                    if (min.isPresent()) {
                        ponitWork = min.get();
                    }
                }
                if (!Objects.isNull(ponitWork)) {
                    entry.set("oprno", ponitWork.get("oprno"));
                    entry.set("processseq", ponitWork.get("oprparent"));
                    // Properties guarded with containsProperty exist only on some stock entities;
                    // the other fields are set unconditionally.
                    if (entry.containsProperty("manftechentryid")) {
                        entry.set("manftechentryid", ponitWork.getPkValue());
                    }
                    if (entry.containsProperty("oprworkcenter")) {
                        entry.set("oprworkcenter", ponitWork.get("oprworkcenter"));
                    }
                    // outsupplier takes the operation's supplier for every entity name except
                    // prop_mftstock.
                    if (!"prop_mftstock".equalsIgnoreCase(name)) {
                        entry.set("outsupplier", ponitWork.get("supplier"));
                    }
                    if (entry.containsProperty("machiningtype")) {
                        entry.set("machiningtype", ponitWork.get("machiningtype"));
                    }
                    entry.set("workprocedureid", ponitWork.get("oproperation"));
                    if (entry.containsProperty("workstation")) {
                        entry.set("workstation", ponitWork.get("workstation"));
                    }
                    entry.set("operationdesc", ponitWork.get("oprdescription"));
                }
            }
        }
    }

    /**
     * Returns the technics of the bills' order entries, grouped by order entry pk. The technics
     * entity is chosen from the data entity name of the last bill iterated, or pom_mftstock if the
     * set is empty. Example: two technics on order entry 100 give {100: [t1, t2]}.
     */
    private Map<Object, List<DynamicObject>> getManfetch(Set<DynamicObject> bills) {
        Map<Object, List<DynamicObject>> res = new HashMap<>();
        Set<Object> orderEntryIds = new HashSet<>();
        String name = "pom_mftstock";
        for (DynamicObject bill : bills) {
            DynamicObject orderentryid = bill.getDynamicObject("orderentryid");
            name = bill.getDataEntityType().getName();
            if (!Objects.isNull(orderentryid)) {
                orderEntryIds.add(orderentryid.getPkValue());
            }
        }
        String manftechName = getEntityName(name);
        // Restricts the load to the collected order entries and to operation rows whose oprinvalid
        // is not true; the matching in updateStockManfetchId also checks oprinvalid per row.
        QFilter qFilter = new QFilter("mftentryseq", "in", orderEntryIds);
        qFilter.and("oprentryentity.oprinvalid", "!=", Boolean.TRUE);
        DynamicObject[] manfTech = BusinessDataServiceHelper
                .load(manftechName, MPDMMftGenStocksUtils.manftechSelectProperties().toString(), new QFilter[]{qFilter});
        for (DynamicObject load : manfTech) {
            // Technics sharing an order entry are appended to one list under its pk.
            Object pkValue = load.getDynamicObject("mftentryseq").getPkValue();
            if (pkValue != null) {
                if (res.containsKey(pkValue)) {
                    List<DynamicObject> dynamicObjects = res.get(pkValue);
                    dynamicObjects.add(load);
                } else {
                    List<DynamicObject> routings = new ArrayList<>();
                    routings.add(load);
                    res.put(pkValue, routings);
                }
            }
        }
        return res;
    }

    /**
     * om_mftstock reads om_mfttechnics; every other name reads sfc_manftech.
     */
    private String getEntityName(String name) {
        String manftechName = "sfc_manftech";
        if (Objects.equals(name, "om_mftstock")) {
            manftechName = "om_mfttechnics";
        }
        return manftechName;
    }

    /**
     * Copies the optional expendbomtime variable of the operate option into baseData. An absent or
     * empty value leaves it unset. A string not in yyyy-MM-dd HH:mm:ss form stops the operation
     * with a KDBizException carrying the parse message.
     */
    private void setExpendBomTime(OrderBaseData baseData) {
        try {
            if (operateOption.containsVariable(EXPENDBOMTIME)) {
                String expendBomTimeStr = operateOption.getVariableValue(EXPENDBOMTIME);
                if (StringUtils.isNotEmpty(expendBomTimeStr)) {
                    baseData.setExpendBomTime(sdf.parse(expendBomTimeStr));
                }
            }
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Renumbers the BOM-expanded rows first and the other rows after them, each group keeping its
     * current order. Example: rows [A, B*, C, D*], where * marks expanded rows, get B=1, D=2, A=3,
     * C=4. It then recalculates useqty and wipqty for every row.
     */
    private void updateStockNewSeq(DynamicObject stockNew) {
        DynamicObjectCollection stockentrys = stockNew.getDynamicObjectCollection(KEY_BILLENTRY);
        if (stockentrys == null)
            return;
        // 更新会重新排的分录序号
        int maxSeq = 0;
        for (int i = 0; i < stockentrys.size(); i++) {
            final DynamicObject stockentry = stockentrys.get(i);
            if (stockentry.getBoolean("isbomextend")) {
                maxSeq++;
                stockentry.set("seq", maxSeq);
            }
        }
        for (int i = 0; i < stockentrys.size(); i++) {
            final DynamicObject stockentry = stockentrys.get(i);
            if (!stockentry.getBoolean("isbomextend")) {
                maxSeq++;
                stockentry.set("seq", maxSeq);
            }
        }
        // 更新累计使用数量和累计在制数量
        for (DynamicObject stockEntry : stockentrys) {
            // The used quantity is computed from the entry, the bill's order entry pk, its
            // transaction type and the order entity name derived from the stock entity name.
            BigDecimal useQty = MPDMMftGenStocksUtils.aculUseQty(stockEntry,
                    stockNew.getDynamicObject("orderentryid").getPkValue(),
                    stockNew.getDynamicObject("transactiontypeid"),
                    EntityNameUtils.getEntityName(EntityNameUtils.STOCK, EntityNameUtils.ORDER, stockNew.getDataEntityType().getName()));
            stockEntry.set("useqty", useQty);
            BigDecimal wipQty = MPDMMftGenStocksUtils.aculWIPQty(stockEntry);
            stockEntry.set("wipqty", wipQty);
        }
    }

    /**
     * 删除组件清单中BOM展开的行及其关联行
     */
    private void deleteStock(DynamicObject stock) {
        // Stamps the modify time and user on the loaded bill even when no rows are removed.
        stock.set("modifytime", TimeServiceHelper.now());
        stock.set("modifier", UserServiceHelper.getCurrentUser("id"));
        DynamicObjectCollection stockentrys = stock.getDynamicObjectCollection(KEY_BILLENTRY);
        if (stockentrys == null)
            return;
        // A set, so a row reached both as an expanded row and as a related row is removed once.
        Set<DynamicObject> stockentryIndex = new HashSet<>(stockentrys.size());
        // 整理bom展开的组件
        for (int i = 0; i < stockentrys.size(); i++) {
            final DynamicObject stockentry = stockentrys.get(i);
            if (stockentry.getBoolean("isbomextend")) {
                stockentryIndex.add(stockentry);
                /* 梳理bom展开组件的下级 */
                if (stockentry.getDynamicObject("replaceplan") != null) {
                    stockentryIndex.addAll(getRelStockEntry(stockentrys, stockentry.getPkValue()));
                }
            }
        }

        if (!stockentryIndex.isEmpty()) {
            // The remaining rows are renumbered so that seq runs 1..n without gaps.
            stockentrys.removeAll(stockentryIndex);
            stockentrysSort(stockentrys);
        }
    }

    /**
     * 分录重新排序
     */
    private void stockentrysSort(DynamicObjectCollection stockentrys) {
        if (stockentrys == null || stockentrys.isEmpty()) {
            return;
        }
        // Each row gets its position plus one, e.g. three rows get 1, 2, 3.
        for (int i = 0; i < stockentrys.size(); i++) {
            final DynamicObject stockentry = stockentrys.get(i);
            stockentry.set("seq", i + 1);
        }
    }


    /**
     * Returns the rows whose pid matches pkValue, comparing string forms so that pk and pid values
     * of different numeric classes still match.
     */
    private Set<DynamicObject> getRelStockEntry(DynamicObjectCollection stockentrys, Object pkValue) {
        Set<DynamicObject> stockentryIndex = new HashSet<>(stockentrys.size());
        for (DynamicObject stockentry : stockentrys) {
            if (pkValue.toString().equals(stockentry.get("pid").toString())) {
                stockentryIndex.add(stockentry);
            }
        }
        return stockentryIndex;
    }

    /**
     * Loads the source orders of all bills in one query and appends each bill's order to orderList
     * in bill order, with null for a bill whose order is not found. The caller uses orderList, not
     * the returned map.
     */
    private Map<Object, DynamicObject> loadMtfOrders(List<ExtendedDataEntity> list, String entityName,
                                                     List<DynamicObject> orderList) {
        Map<Object, DynamicObject> orders = new HashMap<>(list.size());
        List<Long> orderIdList = new ArrayList<>(list.size());
        for (ExtendedDataEntity data : list) {
            DynamicObject stock = data.getDataEntity();
            // orderid must be numeric; Long.parseLong throws NumberFormatException otherwise.
            orderIdList.add(Long.parseLong(stock.getString(KEY_ORDERID)));
        }
        QFilter qf = new QFilter("id", "in", orderIdList);
        // The order entity name is derived from the stock entity name.
        DynamicObject[] orderLoad = BusinessDataServiceHelper.load(
                StockChangeUtils.getEntityName(EntityNameUtils.STOCK, EntityNameUtils.ORDER, entityName),
                "seq,transactiontype,org,bomid,planbegintime,planendtime,baseqty,qty,billno,bomid,material,"
                        + "batchno,auxproperty,inwardept,warehouse,location,iscontrolqty,producttype,biztype,replaceno,"
                        + "treeentryentity,processroute,treeentryentity.seq,treeentryentity.workcenter,unit,"
                        + "producedept,headbillno,materielmasterid,expendbomtime,treeentryentity.configuredcode,"
                        + "treeentryentity.manuversion,treeentryentity.bdproject,treeentryentity.configuredcode,"
                        + "treeentryentity.tracknumber,treeentryentity.wbs",
                new QFilter[]{qf});
        if (orderLoad == null)
            return null;
        for (ExtendedDataEntity data : list) {
            DynamicObject stock = data.getDataEntity();
            DynamicObject orderByStock = this.getOrderByStock(orderLoad, stock);
            orders.put(stock.getPkValue(), orderByStock);
            orderList.add(orderByStock);
        }
        return orders;
    }

    /**
     * Loads the bills again by pk and maps each operation entity's pk to its loaded copy; a pk
     * that is not found maps to null.
     */
    private Map<Object, DynamicObject> loadMtfStocks(List<ExtendedDataEntity> list, String entityName) {
        Map<Object, DynamicObject> stocks = new HashMap<>(list.size());
        List<Long> stockIdList = new ArrayList<>(list.size());
        for (ExtendedDataEntity data : list) {
            DynamicObject stock = data.getDataEntity();
            stockIdList.add(Long.parseLong(stock.getPkValue().toString()));
        }
        ORM orm = ORM.create();
        // A new object of the entity supplies its full dynamic type, which the load below uses in
        // place of the reduced field set prepared for this operation.
        DynamicObject newStock = orm.newDynamicObject(entityName);
        DynamicObject[] load = BusinessDataServiceHelper.load(stockIdList.toArray(new Object[stockIdList.size()]),
                newStock.getDynamicObjectType());
        if (load == null)
            return stocks;
        for (ExtendedDataEntity data : list) {
            DynamicObject stock = data.getDataEntity();
            stocks.put(stock.getPkValue(), this.getStock(load, stock.getPkValue()));
        }
        return stocks;
    }

    /**
     * Linear search by the string form of the pk; returns null when nothing matches.
     */
    private DynamicObject getStock(DynamicObject[] load, Object pkValue) {
        for (int i = 0; i < load.length; i++) {
            if (pkValue.toString().equals(load[i].getPkValue().toString())) {
                return load[i];
            }
        }
        return null;
    }

    /**
     * Matches an order to a bill by comparing the order pk's string form with the bill's orderid.
     */
    private DynamicObject getOrderByStock(DynamicObject[] orderLoad, DynamicObject stock) {
        for (DynamicObject order : orderLoad) {
            if (order.getPkValue().toString().equals(stock.getString(KEY_ORDERID))) {
                return order;
            }
        }
        return null;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Inside the operation transaction, the bills rebuilt earlier are passed to
        // ReplaceByQtyClient.replaceQtyByDiff and then saved together. Nothing happens when
        // expansion produced no bills.
        if (!updatedataEntities.isEmpty()) {
            // 基于数量替换
            ReplaceByQtyClient.replaceQtyByDiff(updatedataEntities);
            // 执行保存
            SaveServiceHelper.save(this.updatedataEntities.toArray(new DynamicObject[this.updatedataEntities.size()]));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // After the transaction, the rebuilt bills go through the entity's save operation with the
        // variable autosavestock=updateomstock. Failures are only logged, so the completed update
        // stays in place.
        if (!updatedataEntities.isEmpty()) {
            Set<Long> stockId = new HashSet<>(16);
            for (DynamicObject updatedataEntitie : updatedataEntities) {
                // The pk is cast to Long, so these bills are expected to have long primary keys.
                stockId.add((Long) updatedataEntitie.getPkValue());
            }
            try {
                OperateOption option = OperateOption.create();
                option.setVariableValue("autosavestock", "updateomstock");
                OperationServiceHelper.executeOperate("save", this.billEntityType.getName(), stockId.toArray(new Long[0]), option);
            } catch (Exception e1) {
                logger.error("stock_error" + e1);
            }
        }
    }

    /**
     * Builds one string from the operation message followed by every error or validation message,
     * joined without separators.
     */
    public static String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage());
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }
        return errDetail.toString();
    }


    /**
     * Entry field names that onPreparePropertys loads as stockentry.<name>; a new array is
     * returned on each call.
     */
    public static final String[] getStockchangeentryfields() {
        return new String[]{"id", "seq", "materialid", "materielmasterid", "materialunitid", "bomreversion", "qtytype",
                "useratio", "fixscrap", "scraprate", "standqty", "demandqty", "actissueqty", "unissueqty", "iscannegative",
                "childbomid", "childbomversion", "childauxpropertyid", "supplymode", "supplierid", "batchno", "supplyorgid",
                "warehouseid", "location", "outorgunitid", "outwarehouseid", "issuemode", "backflushtime", "iskeypart",
                "overissuecontrl", "issinhighlimit", "extraratioqty", "issinlowlimit", "lackraitioqty", "leadtime",
                "demanddate", "childremarks", "rejectedqty", "feedingqty", "scrapqty", "wipqty", "cansendqty", "oprno",
                "allotqty", "qtynumerator", "qtydenominator", "isbackflush", "wastagerateformula", "isstockallot", "isbomextend",
                "workprocedureid", "processseq", "oprworkcenter", "machiningtype", "outsupplier", "setuplocation", "isbulkmaterial",
                "entrychangetype", "stockentryid", "stockid", "stockno", "productbaseqty", "productbaseunit", "stockentryseq",
                "producttransid", "useqty", "outlocation", "ecostcenter"};
    }

    /**
     * 成本中心填值
     */
    public void costCenterFill() {
        // 待填值的数据包
        DynamicObject[] dataEntities = updatedataEntities.toArray(new DynamicObject[0]);
        // Reads the fill configuration for the entity of the first rebuilt bill: each fill key, a
        // dotted path such as stockentry.ecostcenter, maps to source fields and their types. For
        // each key, bills are handled in batches, and a batch is sent only if some target along
        // the path is empty. Any exception is logged and the cost center step ends, so it does not
        // stop the update.
        try {
            if (dataEntities != null && dataEntities.length > 0) {
                String entityName = dataEntities[0].getDataEntityType().getName();
                // The entity name is passed with bill type 0 to the configuration service.
                Map<String, List<Pair<String, String>>> result = callCostCenterConfig(entityName, 0L);
                if (result != null && !result.isEmpty()) {
                    // Default query date, used when the entity has no version control field or
                    // reading that field fails.
                    Date date = new Date();
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
                    String versionControl = mainEntityType.getVersionControl();
                    /* 待填充字段及其对应的取值字段配置 */
                    for (Map.Entry<String, List<Pair<String, String>>> fillKeyMappingEntry : result.entrySet()) {
                        String fillKey = fillKeyMappingEntry.getKey();
                        if (StringUtils.isEmpty(fillKey)) {
                            continue;
                        }
                        // Example: 1200 bills give batches of 500, 500 and 200.
                        List<List<DynamicObject>> splitList = splitArray(dataEntities);
                        for (List<DynamicObject> batchDataEntities : splitList) {
                            logger.info("待填充字段:{}本批数据包个数:{}", fillKey, batchDataEntities.size());
                            if (checkNeedFill(fillKey, batchDataEntities)) {
                                logger.info("数据包检查结果需要填充");
                                List<Pair<List<List<Pair<Long, String>>>, Date>> batchData = new ArrayList<>(dataEntities.length);
                                List<DynamicObject> sentDataEntities = new ArrayList<>(batchDataEntities.size());
                                for (DynamicObject dataEntity : batchDataEntities) {
                                    List<List<Pair<Long, String>>> data = buildInterfaceParam(fillKeyMappingEntry.getValue(), dataEntity);
                                    // 无待校验值时不加入接口参数
                                    if (!data.isEmpty()) {
                                        try {
                                            // When the entity defines a version control field,
                                            // each bill's date from that field replaces the
                                            // default date.
                                            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(versionControl)) {
                                                date = dataEntity.getDate(versionControl);
                                            }
                                        } catch (Exception exception) {
                                            logger.info("取版本控制字段报错,entityName:{},版本控制字段名称:{}", entityName, versionControl);
                                        }
                                        // Bills with no source values are left out of both lists,
                                        // so batchData and sentDataEntities stay aligned by
                                        // position, which fillCostCenterVal relies on.
                                        batchData.add(Pair.of(data, date));
                                        sentDataEntities.add(dataEntity);
                                    }
                                }
                                // 接口校验
                                Map<String, Object> ccResult = callCostCenterMapping(batchData);
                                // 结果填充
                                resolveInterfaceResult(ccResult, fillKey, sentDataEntities);
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            logger.info("成本中心填值服务出现错误:{}", exception.getMessage());
        }
    }

    /**
     * 根据500条拆分列表
     */
    private List<List<DynamicObject>> splitArray(DynamicObject[] dataEntities) {
        List<DynamicObject> dataEntityList = Arrays.asList(dataEntities);
        // partition returns consecutive sublists of at most 500 elements, in the original order.
        return ListUtils.partition(dataEntityList, 500);
    }

    /**
     * 根据结果填充
     */
    private void resolveInterfaceResult(Map<String, Object> ccResult, String fillKey, List<DynamicObject> dataEntityList) {
        if (ccResult != null && !ccResult.isEmpty()) {
            // success must be present. When it is false, the service message is logged and nothing
            // is filled; data that is not a List is logged and ignored.
            boolean success = (Boolean) ccResult.get("success");
            if (success) {
                Object values = ccResult.get("data");
                if (values != null) {
                    if (values instanceof List) {
                        List<List<Pair<Long, String>>> idCcIdNameList = (List<List<Pair<Long, String>>>) values;
                        fillCostCenterVal(fillKey, idCcIdNameList, dataEntityList);
                    } else {
                        logger.info("返回值类型不正确");
                    }
                }
            } else {
                logger.info(String.valueOf(ccResult.get("message")));
            }
        }
    }

    /**
     * 参数实体包封装
     */
    private List<List<Pair<Long, String>>> buildInterfaceParam(List<Pair<String, String>> value, DynamicObject dataEntity) {
        List<List<Pair<Long, String>>> data = new ArrayList<>();
        // Each mapping contributes the lists that prepareMappingParam produces for its dotted
        // source path, and mappings with empty source keys are skipped. The lists of all mappings
        // are concatenated in mapping order.
        for (Pair<String, String> mapping : value) {
            String sourceKey = mapping.getKey();
            if (StringUtils.isEmpty(sourceKey)) {
                continue;
            }
            String sourceType = mapping.getValue();
            String[] sourceKeyArray = kd.bos.dataentity.utils.StringUtils.split(sourceKey, ".");
            List<List<Pair<Long, String>>> configData = prepareMappingParam(sourceKeyArray, sourceType, dataEntity);
            if (!configData.isEmpty()) {
                data.addAll(configData);
            }
        }
        return data;
    }

    /**
     * 检测该待填写字段的所有数据是否有为空情况
     */
    private Boolean checkNeedFill(String fillKey, List<DynamicObject> batchDataEntities) {
        // Walks the dotted path from each bill through the nested collections and returns true at
        // the first null leaf value in any bill of the batch; it returns false when every leaf is
        // set. Example: stockentry.ecostcenter checks ecostcenter on every entry of every bill.
        String[] fillKeyArray = kd.bos.dataentity.utils.StringUtils.split(fillKey, ".");
        for (DynamicObject dataEntity : batchDataEntities) {
            if (fillKeyArray != null) {
                DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                dynamicObjectCollection.add(dataEntity);
                List<DynamicObjectCollection> allData = new ArrayList<>();
                allData.add(dynamicObjectCollection);
                for (int i = 0; i < fillKeyArray.length; i++) {
                    if (i != fillKeyArray.length - 1) {
                        List<DynamicObjectCollection> temp = new ArrayList<>();
                        for (DynamicObjectCollection collection : allData) {
                            for (DynamicObject dynamicObject : collection) {
                                temp.add(dynamicObject.getDynamicObjectCollection(fillKeyArray[i]));
                            }
                        }
                        allData = temp;
                    } else {
                        for (DynamicObjectCollection collection : allData) {
                            for (DynamicObject dynamicObject : collection) {
                                Object object = dynamicObject.get(fillKeyArray[i]);
                                if (object == null) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 调取成本中心配置接口
     */
    public Map<String, List<Pair<String, String>>> callCostCenterConfig(String entityName, Long billType) {
        // Returns the service's map, or an empty map when the call throws, which costCenterFill
        // treats as nothing configured.
        Map<String, List<Pair<String, String>>> result = new HashMap<>(8);
        try {
            result = (Map<String, List<Pair<String, String>>>) DispatchServiceHelper.
                    invokeBizService("bd", "bd", "CostCenterService", "getMappingFieldByEntity", new Object[]{entityName, billType});
        } catch (Exception e) {
            logger.info("调用成本中心接口取成本中心取值配置失败：{}", e);
        }
        return result;
    }

    /**
     * 调用成本中心取值接口
     */
    public Map<String, Object> callCostCenterMapping(List<Pair<List<List<Pair<Long, String>>>, Date>> data) {
        // Returns the service response, or an empty map when the call throws, which
        // resolveInterfaceResult treats as nothing to fill.
        Map<String, Object> ccResult = new HashMap<>(8);
        try {
            ccResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("bd", "bd", "CostCenterService", "getCostCenterByMappingParam", new Object[]{data});
        } catch (Exception exception) {
            logger.info("调用成本中心接口取成本中心取值配置失败：{}", exception);
        }
        return ccResult;
    }

    /**
     * 准备mapping参数
     */
    public List<List<Pair<Long, String>>> prepareMappingParam(String[] sourceKeyArray, String sourceType, DynamicObject dataEntity) {
        // Yields one list for each leaf row reached by the path. A list holds one (id, sourceType)
        // pair when the value is a Long or a base data object, and nothing otherwise. Empty lists
        // are kept so positions still match rows. Example: stockentry.materialid over three
        // entries gives three lists.
        List<List<Pair<Long, String>>> configData = new ArrayList<>();
        if (sourceKeyArray != null && sourceKeyArray.length > 0) {
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            dynamicObjectCollection.add(dataEntity);
            List<DynamicObjectCollection> allData = new ArrayList<>();
            allData.add(dynamicObjectCollection);
            for (int i = 0; i < sourceKeyArray.length; i++) {
                if (i != sourceKeyArray.length - 1) {
                    List<DynamicObjectCollection> temp = new ArrayList<>();
                    for (DynamicObjectCollection collection : allData) {
                        for (DynamicObject dynamicObject : collection) {
                            temp.add(dynamicObject.getDynamicObjectCollection(sourceKeyArray[i]));
                        }
                    }
                    allData = temp;
                } else {
                    if (allData != null && allData.size() > 0) {
                        for (DynamicObjectCollection collection : allData) {
                            for (DynamicObject dynamicObject : collection) {
                                // 只取数值或基础资料的id
                                List<Pair<Long, String>> entryVal = new ArrayList<>();
                                Object singleData = dynamicObject.get(sourceKeyArray[i]);
                                if (singleData instanceof Long) {
                                    entryVal.add(Pair.of((Long) singleData, sourceType));
                                } else if (singleData instanceof DynamicObject) {
                                    entryVal.add(Pair.of(((DynamicObject) singleData).getLong("id"), sourceType));
                                }
                                configData.add(entryVal);
                            }
                        }
                    }
                }
            }
        }
        return configData;
    }

    /**
     * 根据筛选结果填值
     */
    private void fillCostCenterVal(String fillKey, List<List<Pair<Long, String>>> idCcIdNamesList, List<DynamicObject> dataEntities) {
        // Results are matched by position. The k-th list returned by the cost center service
        // belongs to the k-th bill sent in the request. A bill with no list at its index is only
        // logged and left unfilled.
        for (int k = 0; k < dataEntities.size(); k++) {
            DynamicObject dataEntity = dataEntities.get(k);
            if (k < idCcIdNamesList.size()) {
                List<Pair<Long, String>> valList = idCcIdNamesList.get(k);
                String[] fillKeyArray = kd.bos.dataentity.utils.StringUtils.split(fillKey, ".");
                if (fillKeyArray != null) {
                    DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                    dynamicObjectCollection.add(dataEntity);
                    List<DynamicObjectCollection> allData = new ArrayList<>();
                    allData.add(dynamicObjectCollection);
                    for (int i = 0; i < fillKeyArray.length; i++) {
                        if (i != fillKeyArray.length - 1) {
                            List<DynamicObjectCollection> temp = new ArrayList<>();
                            for (DynamicObjectCollection collection : allData) {
                                for (DynamicObject dynamicObject : collection) {
                                    temp.add(dynamicObject.getDynamicObjectCollection(fillKeyArray[i]));
                                }
                            }
                            allData = temp;
                        } else {
                            // Within a bill, the j-th leaf row takes the j-th pair of its list,
                            // and rows past the end reuse the last pair. Example: a list of two
                            // pairs over three entries gives the third entry the second pair.
                            for (DynamicObjectCollection collection : allData) {
                                for (int j = 0; j < collection.size(); j++) {
                                    if (j < valList.size()) {
                                        Pair<Long, String> idName = valList.get(j);
                                        // The cost center object is built from the returned id and
                                        // name only.
                                        DynamicObject costCenter = BusinessDataServiceHelper.newDynamicObject("bos_costcenter");
                                        costCenter.set("id", idName.getKey());
                                        costCenter.set("name", idName.getValue());
                                        Object target = collection.get(j).get(fillKeyArray[i]);
                                        // A cost center is set only when the returned id is
                                        // non-null and nonzero and the target field is empty, so
                                        // existing values are not overwritten.
                                        if (idName.getKey() != null && Long.parseLong(String.valueOf(idName.getKey())) != 0L && target == null && collection.get(j).getDynamicObject(fillKeyArray[i]) == null) {
                                            collection.get(j).set(fillKeyArray[i], costCenter);
                                        }
                                    } else {
                                        Pair<Long, String> idName = valList.get(valList.size() - 1);
                                        DynamicObject costCenter = BusinessDataServiceHelper.newDynamicObject("bos_costcenter");
                                        costCenter.set("id", idName.getKey());
                                        costCenter.set("name", idName.getValue());
                                        Object target = collection.get(j).get(fillKeyArray[i]);
                                        if (idName.getKey() != null && Long.parseLong(String.valueOf(idName.getKey())) != 0L && target == null && collection.get(j).getDynamicObject(fillKeyArray[i]) == null) {
                                            collection.get(j).set(fillKeyArray[i], costCenter);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                logger.info("返回待填充的数组长度与待填充的长度不一致");
            }
        }
    }
}
