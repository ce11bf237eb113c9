/*
 * Fills prices into bills right after a conversion builds them, by asking a remote quote service
 * for prices. afterConvert groups the target bills by their quote organization, keeping only
 * organizations whose auto-quote parameter is on. It also collects extra price positions from
 * enabled quote-factor records, then calls autoQuote once per organization. autoQuote first asks
 * the service which header, entry and result fields each price position uses, and gives ids to
 * bills and entry rows that lack them. It then sends those field values for pricing and writes the
 * returned prices back. Result keys take the form "billId$$field" or
 * "billId$$entryId$$seq$$field", and a non-zero price is only overwritten when the matching
 * iscover value is "B".
 */
package kd.bd.mpdm.opplugin.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Conversion plugin whose only entry point is afterConvert; every other method is a step reached
 * from it.
 */
public class MfgBillConvertQuotePlugin extends AbstractConvertPlugIn {
    private static final Log log = LogFactory.getLog(MfgBillConvertQuotePlugin.class);
    /**
     * Regex that splits dotted property paths; for example "billentry.material.number" gives three
     * segments.
     */
    public static final String SPLIT = "\\.";
    /**
     * Regex form of "$$", used to split result keys; RESULT_SPLIT is the literal used to build the
     * matching iscover keys.
     */
    private static final String QUOTE_RESULT_SEPARATOR = "\\$\\$";
    private static final String RESULT_SPLIT = "$$";
    /**
     * Key under which both the quote definition and the quote-factor records hold a price position
     * name.
     */
    private static final String PRICE_POSITION_KEY = "priceposition";
    private static final String ISCOVER_KEY = "iscover";
    //其他单据体定价
    private static final String APPOINT_OTHER_PRICEPOSITION = "appoint_other_priceposition";
    //指定默认取价位置
    private static final String APPOINT_DEFAULT_PRICEPOSITION = "appoint_default_priceposition";
    /**
     * Keys in a position definition map: HEAD_FLAG lists header field paths, ENTRY_FLAG lists
     * entry field paths and RESULT_FLAG lists the fields the service fills.
     */
    private static String HEAD_FLAG = "header";
    private static String ENTRY_FLAG = "entry";
    private static String RESULT_FLAG = "result";
    /**
     * Position name meaning the header; any other non-empty position is treated as the name of an
     * entry collection.
     */
    private static final String HEAD_POSITION_VALUE = "headposition";
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());

        BillEntityType tgtMainType = getTgtMainType();
        String appId = tgtMainType.getAppId();
        //计算缓存，业务组织 OrgId
        Map<Long, Boolean> paramCache = new HashMap<>();
        //按组织收集当前单据
        Map<Long, List<DynamicObject>> orgToBills = new HashMap<>();
        log.info(getLogMsg("下推自动取价开始"));
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            // Bills whose quote organization is empty are skipped entirely and get no price.
            DynamicObject org = (DynamicObject) bill.get(getQuoteOrgField());
            if (org == null) {
                continue;
            }
            //获取新增取价参数
            paramCache.computeIfAbsent((Long) org.getPkValue(), key -> {
                Object param = null;
                if ("sm".equals(appId)) {
                    log.info(getLogMsg("销售"));
                    AppParam appParam = new AppParam("/JJVQ13HQZAJ", "03", (Long) org.getPkValue(), 0L);
                    param = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "isautoquote");
                }
                if ("pm".equals(appId)) {
                    log.info(getLogMsg("采购"));
                    AppParam appParam = new AppParam("/JJVO8XV9MVB", "02", (Long) org.getPkValue(), 0L);
                    param = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "isautoquote");
                }
                if (param == null) {
                    log.info(getLogMsg("PARAM is NULL"));
                    param = Boolean.TRUE;
                }
                return (Boolean) param;
            });
            boolean isAutoQuote = paramCache.get(org.getPkValue());
            if (!isAutoQuote) {
                log.info(getLogMsg("end"));
                continue;
            }
            log.info(getLogMsg("真正开始自动下推取价"));
            // Bills are grouped by organization because each quote service call covers exactly one
            // organization.
            List<DynamicObject> billList = orgToBills.computeIfAbsent((Long) org.getPkValue(), key -> new ArrayList<>());
            billList.add(bill);
        }
        //查询可用的取价元素定义中是否有单据体的;如果有则需要单据体定价
        QFilter qFilter = new QFilter("quotebill", "=", tgtMainType.getName());
        qFilter.and("status", "=", "C").and("enable", "=", "1");
        Map<Object, DynamicObject> factorMap = BusinessDataServiceHelper.loadFromCache("plat_quotefactor", "id,priceposition", new QFilter[]{qFilter});
        StringJoiner otherPosition = new StringJoiner(",", "", "");
        factorMap.forEach((key, value) -> {
            if (StringUtils.isNotEmpty(value.getString(PRICE_POSITION_KEY))) {
                otherPosition.add(value.getString(PRICE_POSITION_KEY));
            }
        });
        // This map is shared by every organization's autoQuote call, which also adds per-position
        // property maps and the "auto" flag to it. Later organizations overwrite those keys.
        Map<String, Object> quoteParam = new HashMap<>(16);
        quoteParam.put(APPOINT_OTHER_PRICEPOSITION, otherPosition.toString());
        //执行下推自动取价
        updateBillPriceInfo(orgToBills, tgtMainType.getName(), quoteParam);

        log.info(getLogMsg("下推自动取价结束"));
    }

    /**
     * Uses the entity's main organization field. For app "im" or the bill "pm_requirapplybill", it
     * switches to "bizorg" when the entity has that field.
     */
    protected String getQuoteOrgField() {
        String orgProperty = getTgtMainType().getMainOrg();
        if (("im".equals(getTgtMainType().getAppId()) || "pm_requirapplybill".equals(getTgtMainType().getName())) && getTgtMainType().getAllFields().containsKey("bizorg")) {
            orgProperty = "bizorg";
        }
        return orgProperty;
    }

    /**
     * 自动下推取价
     *
     * @param billMap
     * @return
     */
    private Map<Long, Map<String, Object>> updateBillPriceInfo(Map<Long, List<DynamicObject>> billMap, String entityType, Map<String, Object> quoteOtherParam) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        // Prices each organization's bills separately and merges the returned maps with putAll, so
        // a repeated key keeps the value from the later organization.
        billMap.forEach((org, bills) -> {
            Map<Long, Map<String, Object>> subResult = autoQuote(org, bills.toArray(new DynamicObject[bills.size()]),
                    entityType, quoteOtherParam);
            result.putAll(subResult);
        });
        return result;
    }

    /**
     * 自动取价
     *
     * @param orgID
     * @param bills
     * @param entityType
     * @param quoteOtherParam
     * @return
     */
    private Map<Long, Map<String, Object>> autoQuote(Long orgID, DynamicObject[] bills, String entityType, Map<String, Object> quoteOtherParam) {
        // Steps, in order: fetch position definitions, pick the default position, gather the other
        // positions, give ids to bills and rows, and work out which header and rows still need a
        // price. Then it calls the service and binds the results. On an early failure it returns
        // the definition map instead of a price map.
        if (quoteOtherParam == null) {
            quoteOtherParam = new HashMap<>(16);
        }
        log.info(getLogMsg("真正开始自动取价"));
        // fetchPriceConditonKey takes a set of organizations; a one-element set keeps the call to
        // this organization.
        Set<Long> orgIDSet = new HashSet<>(1);
        orgIDSet.add(orgID);
        Map<Long, Map<String, Object>> priceMapKey = fetchPriceConditonKey(orgIDSet, entityType, quoteOtherParam);
        //返回的取价元素定义
        Map<String, Object> orgPriceKey = priceMapKey != null ? priceMapKey.get(orgID) : null;
        // 获取价格组成元素信息 结束
        // 获取取价失败信息
        if (orgPriceKey == null || orgPriceKey.get("success") == null || Boolean.FALSE.equals(orgPriceKey.get("success"))) {
            //quote process has exception
            log.info("quote process has exception");
            return priceMapKey;
        }
        //2.查询取价参数,默认取价位置
        String defaultPosition = confirmDefaultPostion(orgPriceKey, quoteOtherParam);
        if (StringUtils.isEmpty(defaultPosition)) {
            //quote defaultPosition not exists
            log.info("quote defaultPosition not exists");
            return priceMapKey;
        }
        //3.查询其他定价位置，收集单据体取价信息
        Set<String> otherPositions = collectOtherPostions(quoteOtherParam);
        //4.获取所有取价位置，本次处理需要处理的取价
        Set<String> allPositions = new HashSet<>(otherPositions.size() + 1);
        allPositions.add(defaultPosition);
        allPositions.addAll(otherPositions);
        if (allPositions.size() == 0) {
            log.info("quotePosition not exists");
            return priceMapKey;
        }
        //5.设置单据ID，之后所有使用id都是这里生成的id,单据体取价元素，需要获取到对应单据体分录信息
        Map<Long, DynamicObject> pkToBill = new HashMap<>(bills.length);
        Map<Long, DynamicObject> pkToBillEntry = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            Long pk = setBillPkValue(bill, pkToBillEntry, allPositions);
            pkToBill.put(pk, bill);
        }
        //6.判断取价位置是表头
        Map<Long, Boolean> headQuote = new HashMap<>(bills.length);
        Map<Long, List<Integer>> entryQuoteRows;
        Map<String, Map<Long, List<Integer>>> positionEntryQuoteRows = new HashMap<>(allPositions.size());
        List<String> resultFields;
        List<String> priceTotalFields;
        List<Integer> seqs;
        // A position with no definition or no result fields is skipped, so its bills get neither
        // header flags nor row lists. Because of this, bindDataToModel cannot write header values
        // for such a position, and can write entry rows only where iscover is "B".
        for (String position : allPositions) {
            //定价位置
            Map<String, Object> subKey = getPriceMapKeyByPosition(orgPriceKey, position);
            if (subKey == null) {
                continue;
            }
            resultFields = subKey.get(RESULT_FLAG) != null ? (List) subKey.get(RESULT_FLAG) : null;
            if (resultFields == null || resultFields.size() <= 0) {
                continue;
            }
            if (HEAD_POSITION_VALUE.equals(position)) {
                for (DynamicObject bill : bills) {
                    headQuote.put(bill.getLong("id"), isHeadQuote(bill, resultFields));
                }
            } else {
                // Result paths are reduced to their last segment, so "billentry.price" becomes
                // "price". Paths with no dot are dropped, because the entry row is read with plain
                // field names.
                priceTotalFields = new ArrayList<>();
                for (int i = 0; i < resultFields.size(); i++) {
                    String r = resultFields.get(i);
                    String[] resultField = r.split(SPLIT);
                    if (resultField.length > 1) {
                        priceTotalFields.add(resultField[resultField.length - 1]);
                    }
                }
                //单据行-则查询当前字段是否有值
                entryQuoteRows = new HashMap<>();
                for (DynamicObject bill : bills) {
                    seqs = getEntryQuoteRows(bill, priceTotalFields, position);
                    entryQuoteRows.put(bill.getLong("id"), seqs);
                }
                positionEntryQuoteRows.put(position, entryQuoteRows);
            }
        }
        log.info(getLogMsg("开始取价"));
        // The bills are wrapped under this organization's id to match the per-organization layout
        // that buildMap4EntryByPosition expects.
        Map<Long, List<DynamicObject>> billMap = new HashMap<>();
        billMap.put(orgID, Arrays.asList(bills));
        //7.调用报价服务进行取价,默认取价位置加载组件
        Map<Long, List<Map<String, Object>>> propertiesMap = buildMap4EntryByPosition(priceMapKey, billMap, defaultPosition);
        //单据体取价
        Map<Long, List<Map<String, Object>>> otherPropertiesMap;
        // The property map for each other position travels to the service inside quoteOtherParam,
        // keyed by the position name, while the default position's map is the main argument.
        for (String otherPosition : otherPositions) {
            otherPropertiesMap = buildMap4EntryByPosition(priceMapKey, billMap, otherPosition);
            quoteOtherParam.put(otherPosition, otherPropertiesMap);
        }
        quoteOtherParam.put("auto", "1");
        // 取价
        Map<Long, Map<String, Object>> priceTotalMap = fetchPrice(entityType, propertiesMap, quoteOtherParam);
        Map<String, Object> priceMap = priceTotalMap.get(orgID);
        //8.调用赋值方法进行赋值
        if (priceMap == null || (priceMap != null && Boolean.FALSE.equals(priceMap.get("success")))) {
            log.info("orgid=" + orgID + " " + getLogMsg("取价异常"));
            return priceTotalMap;
        }
        // The default position is bound first, then each other position. A name that is both
        // default and other is bound twice with the same data.
        bindDataToModel(entityType, defaultPosition, pkToBill, pkToBillEntry, headQuote, positionEntryQuoteRows, priceMap);
        //单据体取价结果
        for (String otherPositionParam : otherPositions) {
            bindDataToModel(entityType, otherPositionParam, pkToBill, pkToBillEntry, headQuote, positionEntryQuoteRows, priceMap);
        }
        return priceTotalMap;
    }

    /**
     * 查询取价元素定义是否有启用，是否定义单据体的取价
     *
     * @param orgIds
     * @param entityType
     * @param quoteParam
     * @return
     */
    private Map<Long, Map<String, Object>> fetchPriceConditonKey(Set<Long> orgIds, String entityType, Map<String, Object> quoteParam) {
        if (quoteParam == null) {
            quoteParam = new HashMap<>();
        }
        log.info("fetchquotekey start==" + TimeServiceHelper.now());
        // 先获取价格组成元素信息
        Map<Long, Map<String, Object>> priceMapKey = (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                "mpscmm", "msbd", "QuoteService", "queryMapKeyIgnoreExp", new Object[]{orgIds.toArray(new Long[orgIds.size()]), entityType, quoteParam});
        log.info("fetchquotekey end==" + TimeServiceHelper.now());
        return priceMapKey;
    }

    /**
     * 收集其他定价位置
     *
     * @param quoteOtherParam
     * @return
     */
    private Set<String> collectOtherPostions(Map<String, Object> quoteOtherParam) {
        // Returns an empty set when the key is absent or "". Otherwise it splits on commas and
        // drops empty pieces, so "entry,,subentry" gives {entry, subentry}.
        Set<String> otherPositions = new HashSet<>(4);
        if ((quoteOtherParam.get(APPOINT_OTHER_PRICEPOSITION) != null && !"".equals(quoteOtherParam.get(APPOINT_OTHER_PRICEPOSITION)))) {
            String otherPricePositionStr = (String) quoteOtherParam.get(APPOINT_OTHER_PRICEPOSITION);
            String[] otherPricePositionStrs = otherPricePositionStr.split(",");
            for (String otherPricePosition : otherPricePositionStrs) {
                if (StringUtils.isNotEmpty(otherPricePosition)) {
                    otherPositions.add(otherPricePosition);
                }
            }
        }
        return otherPositions;
    }

    /**
     * 确定默认取价位置
     *
     * @param orgPriceKey
     * @param quoteOtherParam
     * @return
     */
    private String confirmDefaultPostion(Map<String, Object> orgPriceKey, Map<String, Object> quoteOtherParam) {
        // The definition's own priceposition wins. The APPOINT_DEFAULT_PRICEPOSITION value in the
        // parameter map is used only when that is empty. An empty string comes back when neither
        // is set.
        String defaultPosition = "";
        if (orgPriceKey != null) {
            if (orgPriceKey.get(PRICE_POSITION_KEY) != null && !"".equals(orgPriceKey.get(PRICE_POSITION_KEY))) {
                defaultPosition = (String) orgPriceKey.get(PRICE_POSITION_KEY);
            }
        }
        if (StringUtils.isEmpty(defaultPosition)) {
            if (quoteOtherParam.get(APPOINT_DEFAULT_PRICEPOSITION) != null && !"".equals(quoteOtherParam.get(APPOINT_DEFAULT_PRICEPOSITION))) {
                defaultPosition = (String) quoteOtherParam.get(APPOINT_DEFAULT_PRICEPOSITION);
            }

        }
        return defaultPosition;
    }

    /**
     * 设置单据id
     *
     * @param bill
     * @param pkToBillEntry
     * @param allPositions
     */
    private Long setBillPkValue(DynamicObject bill, Map<Long, DynamicObject> pkToBillEntry, Set<String> allPositions) {
        // Gives the bill an id, and gives every row of each entry-type position an id. All rows
        // from all bills go into the one shared pkToBillEntry map, keyed by row id.
        Long pk = genPKValue(bill);
        // 对于主从子字段的分录进行处理
        allPositions.forEach(entryName -> {
            if (isEntryPosition(entryName)) {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryName);
                for (DynamicObject entryInfo : entrys) {
                    Long entryPK = genPKValue(entryInfo);
                    pkToBillEntry.put(entryPK, entryInfo);
                }
            }
        });
        return pk;
    }

    /**
     * 生成单据id
     *
     * @param curObj
     */
    private Long genPKValue(DynamicObject curObj) {
        // An id of null or 0 is replaced with a new global id written to "id"; an existing id is
        // returned unchanged. Because of this, the later calls in buildMap4EntryByPosition keep
        // the ids set here.
        if (curObj.getPkValue() == null || Long.valueOf("0").equals(curObj.getPkValue())) {
            curObj.set("id", DBServiceHelper.genGlobalLongId());
            return (Long) curObj.get("id");
        } else {
            return (Long) curObj.getPkValue();
        }
    }

    /**
     * 判断是否为单据体取价
     *
     * @param quotePosition
     * @return
     */
    private boolean isEntryPosition(String quotePosition) {
        // Any non-empty name other than "headposition" counts as an entry collection name.
        return StringUtils.isNotEmpty(quotePosition) && !HEAD_POSITION_VALUE.equals(quotePosition);
    }

    private String getLogMsg(String msg) {
        return "quote=" + msg;
    }

    /**
     * 当字段有任意一个赋值交易价，就不再追加
     *
     * @param curObj
     * @param priceFileds
     * @return
     */
    private boolean isHeadQuote(DynamicObject curObj, List<String> priceFileds) {
        // Returns false as soon as any listed field holds a non-zero BigDecimal. For example,
        // price 0 and amount 12.5 gives false. Fields that are not decimals do not count, and an
        // exception while reading keeps the value reached so far.
        boolean needQuote = true;
        try {
            for (String filed : priceFileds) {
                if (curObj.get(filed) instanceof BigDecimal && ((BigDecimal) curObj.get(filed)).compareTo(BigDecimal.ZERO) != 0) {
                    needQuote = false;
                    break;
                }
            }
        } catch (Exception e) {

        }
        return needQuote;
    }

    /**
     * 返回需要取价的行
     *
     * @param bill
     * @param priceFileds
     * @param entryPosition 追加-获取单据体行，用于判断每行的价格字段上是否不存在交易价，存在就不追加
     * @return
     */
    private List<Integer> getEntryQuoteRows(DynamicObject bill, List<String> priceFileds, String entryPosition) {
        // Collects the seq of each row whose price fields are all null, zero or not decimal. An
        // empty field list yields no rows, so nothing is appended for that position unless iscover
        // is "B".
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryPosition);
        List<Integer> rows = new ArrayList<>();
        for (DynamicObject entryInfo : entrys) {
            boolean needQuote = true;
            for (String filed : priceFileds) {
                if (entryInfo.get(filed) instanceof BigDecimal && ((BigDecimal) entryInfo.get(filed)).compareTo(BigDecimal.ZERO) != 0) {
                    needQuote = false;
                    break;
                }
            }
            if (needQuote && !priceFileds.isEmpty()) {
                rows.add(entryInfo.getInt("seq"));
            }
        }
        return rows;
    }

    /**
     * 将取价结果绑定到单据
     *
     * @param entityType
     * @param pricePosition
     * @param pkToBill
     * @param pkToBillEntry
     * @param headQuote
     * @param positionEntryQuoteRows
     * @param priceMapOrigin
     */
    private void bindDataToModel(String entityType, String pricePosition,
                                 Map<Long, DynamicObject> pkToBill, Map<Long, DynamicObject> pkToBillEntry,
                                 Map<Long, Boolean> headQuote, Map<String, Map<Long, List<Integer>>> positionEntryQuoteRows,
                                 Map<String, Object> priceMapOrigin) {
        // For a header result, entryQuoteRows is null. For entry positions, it holds the seq lists
        // built in autoQuote.
        Map<String, Object> priceMap = getQuoteResultByPosition(priceMapOrigin, pricePosition);
        if (priceMap == null) {
            return;
        }

        Map<Long, List<Integer>> entryQuoteRows = positionEntryQuoteRows.get(pricePosition);
        log.info(getLogMsg("填充价格"));
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityType);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        // Entry positions accept two key shapes. A two-part key "billId$$field" fills a header
        // field, but only while that field is null.
        if (!HEAD_POSITION_VALUE.equals(pricePosition)) {
            priceMap.forEach((k, v) -> {
                boolean setting;
                String[] fileds = k.split(QUOTE_RESULT_SEPARATOR);
                if (fileds.length == 2) {
                    //表头
                    Long billID = Long.valueOf(fileds[0]);
                    String resultField = fileds[1];
                    IDataEntityProperty filedProperty = allFields.get(resultField);
                    if ((pkToBill.get(billID) != null)) {
                        DynamicObject bill = pkToBill.get(billID);
                        if ((bill.get(resultField) == null)) {
                            setPriceValue(filedProperty, bill, resultField, v, mainEntityType);
                        }
                    }
                } else if (fileds.length == 4) {
                    //表体
                    //默认不需要复写
                    setting = false;
                    Long billID = Long.valueOf(fileds[0]);
                    Long billEntryID = Long.valueOf(fileds[1]);
                    int seq = Integer.parseInt(fileds[2]);
                    String resultField = fileds[3];
                    IDataEntityProperty filedProperty = allFields.get(resultField);
                    //当前期望追加--则判断字段是否为该期望的单据体字段
                    if (!ISCOVER_KEY.equals(resultField) && filedProperty != null
                            && pricePosition.equals(filedProperty.getParent().getName())) {
                        String iscover_Key = new StringBuilder(fileds[0]).append(RESULT_SPLIT).append(fileds[1])
                                .append(RESULT_SPLIT).append(fileds[2]).append(RESULT_SPLIT).append(ISCOVER_KEY).toString();
                        Object iscover_value = priceMap.get(iscover_Key);
                        //iscover=B-字段值覆盖 则直接覆盖
                        if (iscover_value != null && "B".equals(iscover_value.toString())) {
                            setting = true;
                        } else if (entryQuoteRows != null && entryQuoteRows.get(billID) != null && entryQuoteRows.get(billID).contains(seq)) {
                            //iscover=A-不覆盖;则判断想填充的字段是否有值
                            setting = true;
                        }
                    }
                    if (setting && pkToBillEntry.get(billEntryID) != null) {
                        DynamicObject entryInfo = pkToBillEntry.get(billEntryID);
                        setPriceValue(filedProperty, entryInfo, resultField, v, mainEntityType);
                    }
                }
            });
        } else {
            // For the header position only two-part keys are used, and the iscover value is read
            // from "billId$$iscover".
            priceMap.forEach((k, v) -> {
                String[] fileds = k.split(QUOTE_RESULT_SEPARATOR);
                if (fileds.length == 2) {
                    //表头
                    boolean setting = false;
                    Long billID = Long.valueOf(fileds[0]);
                    String resultField = fileds[1];
                    //当前期望追加--则判断字段是否为该期望的单据体字段
                    if (!ISCOVER_KEY.equals(resultField)) {
                        String iscover_Key = new StringBuilder(fileds[0]).append(RESULT_SPLIT).append(ISCOVER_KEY).toString();
                        Object iscover_value = priceMap.get(iscover_Key);
                        //iscover=B-字段值覆盖 则直接覆盖
                        if (iscover_value != null && "B".equals(iscover_value.toString())) {
                            setting = true;
                        } else if (pkToBill.get(billID) != null && headQuote.size() > 0 && headQuote.get(billID)) {
                            //iscover=A-不覆盖;则判断字段是否有值
                            DynamicObject bill = pkToBill.get(billID);
                            if (bill.get(resultField) == null) {
                                setting = true;
                            } else if (bill.get(resultField) instanceof BigDecimal
                                    && BigDecimal.ZERO.compareTo((BigDecimal) bill.get(resultField)) == 0) {
                                setting = true;
                            }
                        }
                        IDataEntityProperty filedProperty = allFields.get(resultField);
                        //最终还是判断表头是否可覆盖
                        if (setting && pkToBill.get(billID) != null && headQuote.size() > 0 && headQuote.get(billID)) {
                            DynamicObject bill = pkToBill.get(billID);
                            setPriceValue(filedProperty, bill, resultField, v, mainEntityType);
                        }
                    }
                }
            });
        }
    }

    /**
     * 统一赋值接口
     *
     * @param filedProperty
     * @param entryInfo
     * @param resultField
     * @param v
     * @param mainEntityType
     */
    private void setPriceValue(IDataEntityProperty filedProperty, DynamicObject entryInfo, String resultField, Object v, MainEntityType mainEntityType) {
        // Base data fields get an object that holds only the id; all other fields take the
        // returned value as is.
        if (filedProperty instanceof BasedataProp) {
            setBaseDataFiled(entryInfo, resultField, v, mainEntityType);
        } else {
            entryInfo.set(resultField, v);
        }
    }

    /**
     * 给基础资料赋值
     *
     * @param curObj
     * @param filed
     * @param value
     * @param tgtMainType
     */
    private void setBaseDataFiled(DynamicObject curObj, String filed, Object value, EntityType tgtMainType) {
        // Builds an object of the property's referenced type with just "id" set. Its other
        // attributes are not loaded here.
        BasedataProp prop = (BasedataProp) tgtMainType.findProperty(filed);
        EntityType entityType = (EntityType) prop.getComplexType();
        DynamicObject object = new kd.bos.dataentity.entity.DynamicObject(entityType);
        object.set("id", value);
        curObj.set(filed, object);
    }

    /**
     * 根据取价元素定义，组成关键字段参数
     */
    private Map<Long, List<Map<String, Object>>> buildMap4EntryByPosition(Map<Long, Map<String, Object>> priceMapKey, Map<Long, List<DynamicObject>> billMap, String position) {
        // For each organization in the definition map, builds one parameter map per entry row, or
        // one per bill when there is no entry or it has no rows. Organizations without bills get
        // an empty list.
        Map<Long, List<Map<String, Object>>> propertiesMap = new HashMap<>();
        priceMapKey.forEach((k, value) -> {
            List<Map<String, Object>> parasList = new ArrayList<>();
            List<DynamicObject> bills = billMap.get(k);
            String entryName = "";
            Map<String, Object> positionKey = getPriceMapKeyByPosition(value, position);
            List<String> entryKeys = positionKey != null ? (List) positionKey.get(ENTRY_FLAG) : null;
            DynamicObjectCollection col;
            // The entry collection name is the first segment of the first entry path, so
            // "billentry.material.number" selects "billentry".
            if (entryKeys != null && entryKeys.size() > 0) {
                String[] fields = entryKeys.get(0).split(SPLIT);
                entryName = fields[0];
            }
            for (int i = 0; bills != null && i < bills.size(); i++) {
                DynamicObject bill = bills.get(i);
                Map<String, Object> headMap = new HashMap<>();
                if (positionKey != null && positionKey.get(HEAD_FLAG) != null) {
                    List<String> headKeys = (List) positionKey.get(HEAD_FLAG);
                    // Header paths are read from segment 0 of the bill, after making sure the bill
                    // has an id.
                    genPKValue(bill);
                    //按属性路径逐级取表头字段值
                    headKeys.forEach(l -> {
                        String[] fields = l.split(SPLIT);
                        headMap.put(l, getValue(fields, 0, bill));
                    });
                }
                if (StringUtils.isNotEmpty(entryName)) {
                    col = bill.getDynamicObjectCollection(entryName);
                    if (col != null && col.size() > 0) {
                        for (int j = 0; col != null && j < col.size(); j++) {
                            Map<String, Object> map = new HashMap<>();
                            DynamicObject entryInfo = col.get(j);
                            genPKValue(entryInfo);
                            // Entry paths are read from segment 1, because segment 0 is the
                            // collection name. Header values are added afterwards with putAll, so
                            // a header key replaces an entry key that has the same name.
                            entryKeys.forEach(l -> {
                                String[] fields = l.split(SPLIT);
                                map.put(l, getValue(fields, 1, entryInfo));
                            });
                            map.putAll(headMap);
                            parasList.add(map);
                        }
                    } else {
                        parasList.add(headMap);
                    }
                } else {
                    parasList.add(headMap);
                }
            }
            propertiesMap.put(k, parasList);
        });
        return propertiesMap;
    }

    /**
     * 按属性路径逐级取值，基础资料返回其主键
     */
    private Object getValue(String[] dividePropertys, int startIndex, DynamicObject source) {
        // Walks one segment per call. For example, ["material","baseunit"] from index 0 first
        // moves into material, then returns baseunit, or its primary key if baseunit is base data.
        // A null step or a missing property ends in the catch, which logs the error and returns
        // null.
        if (startIndex >= dividePropertys.length) {
            return null;
        }
        try {
            if (startIndex == dividePropertys.length - 1) {
                return source.get(dividePropertys[startIndex]) instanceof DynamicObject ?
                        ((DynamicObject) source.get(dividePropertys[startIndex])).getPkValue() : source.get(dividePropertys[startIndex]);
            }
            source = source.getDynamicObject(dividePropertys[startIndex]);
            return getValue(dividePropertys, ++startIndex, source);
        } catch (Exception e) {
            log.error(e.getMessage());
            return null;
        }
    }

    /**
     * 根据位置返回取价元素定义
     *
     * @param priceMapKey
     * @param position
     * @return
     */
    private Map<String, Object> getPriceMapKeyByPosition(Map<String, Object> priceMapKey, String position) {
        // A position equal to the top-level priceposition returns the whole definition. The name
        // "entry" is looked up as "entry_pos". Any other position is looked up under its own name,
        // and null is returned if it is absent.
        if (priceMapKey == null) {
            return null;
        }
        if (position.equals(priceMapKey.get(PRICE_POSITION_KEY))) {
            return priceMapKey;
        }
        if (ENTRY_FLAG.equals(position)) {
            position = new StringBuilder(position).append("_").append("pos").toString();
        }

        if (priceMapKey.containsKey(position)) {
            return (Map<String, Object>) priceMapKey.get(position);
        }
        return null;
    }

    /**
     * Remote call to QuoteService.quoteByMapIgnoreExpWithParam. The result is read as organization
     * id mapped to a price map with a "success" flag and either per-position sub-maps or flat
     * result keys.
     */
    public Map<Long, Map<String, Object>> fetchPrice(String entityType, Map<Long, List<Map<String, Object>>> propertiesMap, Map<String, Object> quoteOtherParam) {
        log.info("fetchPrice start==" + TimeServiceHelper.now());
        // 执行取价
        Map<Long, Map<String, Object>> priceMapObj = (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                "mpscmm", "msbd", "QuoteService", "quoteByMapIgnoreExpWithParam", new Object[]{propertiesMap, entityType, quoteOtherParam});
        log.info("fetchPrice end==" + TimeServiceHelper.now());
        return priceMapObj;
    }

    /**
     * 第一层取pricePosition指定的值
     * 第二层取价结果需要与指定定价位置保持一致
     *
     * @param priceMapObj
     * @param quotePosition
     * @return
     */
    private Map<String, Object> getQuoteResultByPosition(Map<String, Object> priceMapObj, String quotePosition) {
        // When no sub-map exists for the position, the whole price map is returned. A position
        // without its own results is therefore bound from the top-level keys.
        if (priceMapObj.containsKey(quotePosition)) {
            return (Map<String, Object>) priceMapObj.get(quotePosition);
        }
        return priceMapObj;
    }


}
