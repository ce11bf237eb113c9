/*
 * Checks process report bills of the two report entities, sfc_processreportbill and
 * prop_processreportbill, against the order of operations in a manufacturing routing bill. For
 * each bill whose org has the sequencecontrol parameter unset or true, validate collects the
 * operation entry ids its entries reference. getOprEntryMap loads the routing rows holding those
 * operations and finds each operation's preceding and following operation within the same parent
 * sequence. On submit or audit, the reported quantity, totalled over the batch for the same
 * operation, must not exceed what the preceding operation transferred out or reported. On unaudit,
 * the following operation must have no quantity yet. A failure adds a warning for entries
 * controlled by "1006" and an error for entries controlled by "1005".
 */
package kd.bd.mpdm.opplugin.report.validator;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.consts.MmcAppIdConst;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 生产汇报-序列控制校验
 */
public class SequenceControlVal extends AbstractValidator {
    /**
     * Logs the entity key, the collected operation ids and the quantities being compared, so a
     * failed check can be traced.
     */
    private static final Log logger = LogFactory.getLog(SequenceControlVal.class);

    /**
     * Runs inside a trace span that try-with-resources closes. Any entity key other than the two
     * report entities does nothing. The sfc entity reads its parameter from the SFC app and its
     * routing from sfc_manftech. The prop entity switches both to the PROP app and prop_manftech,
     * which later also limits the routing to stage rows and uses shorter messages.
     */
    @Override
    public void validate() {
        Set<String> entitySet = Sets.newHashSet("sfc_processreportbill","prop_processreportbill");
        //分布式链路跟踪
        try (TraceSpan span = Tracer.create("SequenceControlVal", "validate"); ) {
            String operate = this.getOperateKey();
            String entityKey = this.getEntityKey();
            // Defaults for sfc_processreportbill; they are overwritten below only for the prop
            // entity.
            String appid = MmcAppIdConst.APP_SFC;
            String srcEntityNum = "sfc_manftech";
            if(entitySet.contains(entityKey)){
                logger.info("SequenceControlVal----key--"+entityKey);
                if("prop_processreportbill".equals(entityKey)){
                    appid = MmcAppIdConst.APP_PROP;
                    srcEntityNum = "prop_manftech";
                }
                //工序ID集合
                Set<Long> oprentryIdSet = new HashSet<>(16);
                // Ids from all bills go into one set, so the routing lookup below runs as one
                // batch of queries rather than one per bill.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject obj = dataEntity.getDataEntity();
                    DynamicObject org = obj.getDynamicObject("org");
                    if (org != null) {
                        // Parameters are loaded per bill's org, so bills of different orgs in one
                        // batch can be treated differently; a bill without an org contributes no
                        // ids.
                        AppParam appParam = new AppParam(appid,(Long) org.getPkValue(),0L);
                        Map<String, Object> parameterMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
                        // A missing value counts as enabled; only an explicit false turns the
                        // check off for that org.
                        if(parameterMap.get("sequencecontrol") == null || (Boolean)parameterMap.get("sequencecontrol")){
                            //未设置序列控制参数或勾选了序列控制，才校验
                            DynamicObjectCollection entrys = obj.getDynamicObjectCollection("sumentry");
                            for (DynamicObject entry : entrys) {
                                // containsProperty guards entry types that lack the field; rows
                                // with an empty operation are skipped here and in every later
                                // pass.
                                if(entry.containsProperty("oprentry") && entry.get("oprentry") != null){
                                    DynamicObject oprentry = entry.getDynamicObject("oprentry");
                                    String seqreportctrl = entry.getString("seqreportctrl");
                                    // Entries whose control value is "1007" are left out of the
                                    // lookup; every other value is collected, though only "1005"
                                    // and "1006" later produce messages.
                                    if(!"1007".equals(seqreportctrl)){
                                        oprentryIdSet.add((Long) oprentry.getPkValue());
                                    }
                                }
                            }
                        }
                    }
                }
                // Submit and audit compare against the preceding operation, unaudit against the
                // following one; other operations add no messages. An empty id set makes both
                // checks return at once.
                switch (operate) {
                    case "submit":
                    case "audit":
                        submitValdata(oprentryIdSet,srcEntityNum);
                        break;
                    case "unaudit":
                        unauditValdata(oprentryIdSet,srcEntityNum);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Second pass over the same bills. oprentryIdSet only limits which routing rows are loaded;
     * each entry is matched again through oprEntryMap, so an entry is checked only if its
     * operation was found in the routing. An operation that is first in its parent sequence has no
     * prev and is not checked.
     */
    private void submitValdata(Set<Long> oprentryIdSet ,String srcEntityNum) {
        Set<String> seqControlSet = Sets.newHashSet("1005","1006");
        logger.info("SequenceControlVal----oprentryIdSet--"+oprentryIdSet);
        if(!oprentryIdSet.isEmpty()){
            Map<Long, Map<String, Map<String, Object>>> oprEntryMap = getOprEntryMap(oprentryIdSet,srcEntityNum,seqControlSet);
            //相同的工序累计汇报数量
            Map<Long, BigDecimal> sameOprEntryMap = calSameOprEntryData();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject obj = dataEntity.getDataEntity();
                DynamicObject org = obj.getDynamicObject("org");
                if (org != null) {
                    String orgName = org.getString("name"); //组织名称
                    DynamicObjectCollection entrys = obj.getDynamicObjectCollection("sumentry");
                    for (DynamicObject entry : entrys) {
                        if(entry.containsProperty("oprentry") && entry.get("oprentry") != null){
                            DynamicObject oprentry = entry.getDynamicObject("oprentry");
                            String seqreportctrl = entry.getString("seqreportctrl");
                            BigDecimal completqty = entry.getBigDecimal("completqty");
                            Long pkValue = (Long)oprentry.getPkValue();
                            if(oprEntryMap.containsKey(pkValue)){
                                Map<String, Map<String,Object>> neighbors = oprEntryMap.get(pkValue);
                                Map<String,Object> prev = neighbors.get("prev");
                                if(prev!=null){
                                    // Only entries with "1005" or "1006" are summed, so for other
                                    // control values the entry's own completqty stays in use.
                                    if(sameOprEntryMap.containsKey(pkValue)){
                                        completqty = sameOprEntryMap.get(pkValue);
                                    }
                                    Map<String, String> msgMap = new HashMap<>(2);
                                    // msgMap receives both texts; which one is shown depends on
                                    // the entry's control value.
                                    Boolean ispass = checkSeqControl(completqty, msgMap, entry, prev,srcEntityNum);
                                    // A failing "1006" entry adds a warning and a failing "1005"
                                    // entry adds an error; any other value, or a passing check,
                                    // adds nothing.
                                    if(!ispass && "1006".equals(seqreportctrl)){
                                        //工序汇报弱控
                                        String strMsg = msgMap.get("info");
                                        // Messages longer than 1000 characters are cut to their
                                        // first 1000 characters and marked with "...".
                                        if(strMsg.length() > 1000){
                                            strMsg = strMsg.substring(0,1000) + "...";
                                        }
                                        this.addWarningMessage(dataEntity,strMsg);
                                    }else if(!ispass && "1005".equals(seqreportctrl)){
                                        //工序汇报强控
                                        String strMsg = msgMap.get("error");
                                        if(strMsg.length() > 1000){
                                            strMsg = strMsg.substring(0,1000) + "...";
                                        }
                                        this.addErrorMessage(dataEntity,strMsg);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验序列控制
     * @param completqty  完工数量
     * @param msgMap 提示信息
     * @param entry 当前过滤单据体
     * @param prev 上一个工序
     * @return
     */
    private Boolean checkSeqControl(BigDecimal completqty,Map<String, String> msgMap, DynamicObject entry,Map<String,Object> prev,String srcEntityNum){
        // The default texts built below are the ones kept when the previous operation has no
        // quantity at all on sfc_manftech. On a pass they are still put in msgMap, but the caller
        // does not read them.
        Boolean isPass = true;
        //上道工序
        BigDecimal oprtotaloutqty = (BigDecimal)prev.get("oprtotaloutqty");
        BigDecimal oprtotalreportqty = (BigDecimal)prev.get("oprtotalreportqty");
        //已转出数量
        String oproutstr = ResManager.loadKDString("已转出数量", "SequenceControlVal_11", "bd-mpdm-opplugin");
        //已普通汇报数量
        String oprtotalstr = ResManager.loadKDString("已普通汇报数量", "SequenceControlVal_12", "bd-mpdm-opplugin");
        logger.info("SequenceControlVal----本次completqty--"+completqty+"---oprtotaloutqty--"+oprtotaloutqty+"---oprtotalreportqty---"+oprtotalreportqty);
        // 工序（工序序列：%1$s，工序号：%2$s）未进行工序汇报。
        String messageInfo = String.format(ResManager.loadKDString("工序（工序序列：%1$s，工序号：%2$s）未进行工序汇报。",
                "SequenceControlVal_1", "bd-mpdm-opplugin"),prev.get("oprparent"),prev.get("oprno"),entry.getString("processseq"),entry.getString("oprno"));
        // 工序（工序序列：%1$s，工序号：%2$s）未进行工序汇报，本工序（工序序列：%3$s，工序号：%4$s）审核失败。
        String messageError = String.format(ResManager.loadKDString("工序（工序序列：%1$s，工序号：%2$s）未进行工序汇报，本工序（工序序列：%3$s，工序号：%4$s）审核失败。",
                "SequenceControlVal_21", "bd-mpdm-opplugin"),prev.get("oprparent"),prev.get("oprno"),entry.getString("processseq"),entry.getString("oprno"));
        // A positive transfer quantity is the one checked; the reported quantity counts only when
        // nothing was transferred. With previous out 100, reported 20 and current 50, the check
        // passes. With out 30, reported 100 and current 50, the second branch fails. With out 0,
        // reported 40 and current 50, the third fails.
        if(oprtotaloutqty.compareTo(BigDecimal.ZERO) <=0 &&  oprtotalreportqty.compareTo(BigDecimal.ZERO) <= 0){
            //上道工序既没有转出数量也没有汇报数量，不通过
            isPass = false;
            // For prop_manftech the messages name only operation numbers, without the sequence.
            if("prop_manftech".equals(srcEntityNum)){
                // 工序（工序号：%1$s）未进行工序汇报。
                messageInfo = String.format(ResManager.loadKDString("工序（工序号：%1$s）未进行工序汇报。",
                        "SequenceControlVal_2", "bd-mpdm-opplugin"),prev.get("oprno"));
                // 工序（工序号：%1$s）未进行工序汇报，本工序（工序号：%2$s）审核失败。
                messageError = String.format(ResManager.loadKDString("工序（工序号：%1$s）未进行工序汇报，本工序（工序号：%2$s）审核失败。",
                        "SequenceControlVal_22", "bd-mpdm-opplugin"),prev.get("oprno"),entry.getString("oprno"));
            }
        }else if(oprtotaloutqty.compareTo(BigDecimal.ZERO) > 0 && oprtotaloutqty.compareTo(completqty)<0 ){
            //本工序汇报数量应小于等于工序（工序序列：%1$s，工序号：%2$s）的转出数量。
            isPass = false;
            // Reached when the previous transfer-out is positive but below the current quantity.
            // Equality passes: out 50 against current 50 adds no message.
            messageInfo = String.format(ResManager.loadKDString("本工序（工序序列：%1$s，工序号：%2$s）汇报数量应小于等于工序（工序序列：%3$s，工序号：%4$s）的%5$s。",
                    "SequenceControlVal_4", "bd-mpdm-opplugin"),entry.getString("processseq"),entry.getString("oprno"),prev.get("oprparent"),prev.get("oprno"),oproutstr);
            // Both texts are the same here, so the warning and the error read alike.
            messageError = messageInfo;
            if("prop_manftech".equals(srcEntityNum)){
                //本工序（%1$s）汇报数量应小于等于工序（%2$s）的%3$s。
                messageInfo = String.format(ResManager.loadKDString("本工序（%1$s）汇报数量应小于等于工序（%2$s）的%3$s。",
                        "SequenceControlVal_5", "bd-mpdm-opplugin"),entry.getString("oprno"),prev.get("oprno"),oproutstr);
                messageError = messageInfo;
            }
        }else if(oprtotaloutqty.compareTo(BigDecimal.ZERO) <= 0 && oprtotalreportqty.compareTo(completqty)<0){
            //本工序汇报数量应小于等于工序（工序序列：%1$s，工序号：%2$s）的普通汇报数量。
            isPass = false;
            // Reached only when nothing was transferred out, so the ordinary reported total
            // becomes the limit; equality again passes.
            messageInfo = String.format(ResManager.loadKDString("本工序（工序序列：%1$s，工序号：%2$s）汇报数量应小于等于工序（工序序列：%3$s，工序号：%4$s）的%5$s。",
                    "SequenceControlVal_4", "bd-mpdm-opplugin"),entry.getString("processseq"),entry.getString("oprno"),prev.get("oprparent"),prev.get("oprno"),oprtotalstr);
            messageError = messageInfo;
            if("prop_manftech".equals(srcEntityNum)){
                //本工序（%1$s）汇报数量应小于等于工序（%2$s）的%3$s。
                messageInfo = String.format(ResManager.loadKDString("本工序（%1$s）汇报数量应小于等于工序（%2$s）的%3$s。",
                        "SequenceControlVal_5", "bd-mpdm-opplugin"),entry.getString("oprno"),prev.get("oprno"),oprtotalstr);
                messageError = messageInfo;
            }
        }
        // Both keys are filled on every path, so the caller can read either one.
        msgMap.put("error",messageError);
        msgMap.put("info",messageInfo);
        return isPass;
    }

    /**
     * 计算相同的工序累计汇报数量
     * @return
     */
    private Map<Long, BigDecimal> calSameOprEntryData() {
        // Sums completqty per operation entry id across every entry of every bill in the batch,
        // whatever the org parameter. Example: entries of 20, 15 and 5 on the same operation give
        // 40.
        Map<Long, BigDecimal> totalMap = new HashMap<>(16);
        Set<String> seqControlSet = Sets.newHashSet("1005","1006");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            DynamicObjectCollection entrys = obj.getDynamicObjectCollection("sumentry");
            for (DynamicObject entry : entrys) {
                if(entry.containsProperty("oprentry") && entry.get("oprentry") != null){
                    DynamicObject oprentry = entry.getDynamicObject("oprentry");
                    String seqreportctrl = entry.getString("seqreportctrl");
                    // Only "1005" and "1006" are counted, the same values that can raise messages.
                    if(seqControlSet.contains(seqreportctrl)){
                        Long pkValue = (Long)oprentry.getPkValue();
                        BigDecimal completqty = entry.getBigDecimal("completqty");
                        BigDecimal total = BigDecimal.ZERO;
                        // The first occurrence starts from zero; later ones add to the running
                        // total.
                        if(totalMap.containsKey(pkValue)){
                            total = totalMap.get(pkValue);
                        }
                        total = total.add(completqty);
                        totalMap.put(pkValue,total);
                    }
                }
            }
        }
        return totalMap;
    }

    /**
     * On unaudit, checks the following operation in the same parent sequence instead of the
     * preceding one, and does not use the entry's own quantity at all.
     */
    private void unauditValdata(Set<Long> oprentryIdSet,String srcEntityNum) {
        Set<String> seqControlSet = Sets.newHashSet("1005","1006");
        if(!oprentryIdSet.isEmpty()){
            Map<Long, Map<String, Map<String, Object>>> oprEntryMap = getOprEntryMap(oprentryIdSet,srcEntityNum,seqControlSet);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject obj = dataEntity.getDataEntity();
                DynamicObjectCollection entrys = obj.getDynamicObjectCollection("sumentry");
                for (DynamicObject entry : entrys) {
                    if(entry.containsProperty("oprentry") && entry.get("oprentry") != null){
                        DynamicObject oprentry = entry.getDynamicObject("oprentry");
                        String seqreportctrl = entry.getString("seqreportctrl");
                        // Unlike the submit pass, this pass filters by control value before the
                        // lookup.
                        if(seqControlSet.contains(seqreportctrl)){
                            Long pkValue = (Long)oprentry.getPkValue();
                            if(oprEntryMap.containsKey(pkValue)){
                                Map<String, Map<String,Object>> neighbors = oprEntryMap.get(pkValue);
                                Map<String,Object> next = neighbors.get("next");
                                // The last operation in its sequence has no next and is never held
                                // back.
                                if(next!=null){
                                    BigDecimal oprtotaloutqty = (BigDecimal)next.get("oprtotaloutqty");
                                    BigDecimal oprtotalreportqty = (BigDecimal)next.get("oprtotalreportqty");
                                    logger.info("SequenceControlVal------oprtotaloutqty--"+oprtotaloutqty+"---oprtotalreportqty---"+oprtotalreportqty);
                                    //有汇报数量才弹提示警告或错误
                                    BigDecimal compareQty = oprtotaloutqty.compareTo(BigDecimal.ZERO) > 0? oprtotaloutqty:oprtotalreportqty;
                                    //工序（工序序列：%1$s，工序号：%2$s）已汇报。
                                    String message = String.format(ResManager.loadKDString("工序（工序序列：%1$s，工序号：%2$s）已汇报。",
                                            "SequenceControlVal_3", "bd-mpdm-opplugin"),next.get("oprparent"),next.get("oprno"));
                                    //工序（工序序列：%1$s，工序号：%2$s）已汇报，本工序（工序序列：%3$s，工序号：%4$s）反审核失败
                                    String msgError = String.format(ResManager.loadKDString("工序（工序序列：%1$s，工序号：%2$s）已汇报，本工序（工序序列：%3$s，工序号：%4$s）反审核失败。",
                                            "SequenceControlVal_24", "bd-mpdm-opplugin"),next.get("oprparent"),next.get("oprno"),entry.getString("processseq"),entry.getString("oprno"));

                                    Boolean ispass = true;
                                    // Any positive quantity on the next operation fails, however
                                    // much this bill reported.
                                    if(compareQty.compareTo(BigDecimal.ZERO) > 0){
                                        ispass = false;
                                        // As on submit, prop_manftech texts drop the sequence and
                                        // name only operation numbers.
                                        if("prop_manftech".equals(srcEntityNum)){
                                            //工序（%1$s）已汇报。
                                            message =  String.format(ResManager.loadKDString("工序（%1$s）已汇报。",
                                                    "SequenceControlVal_23", "bd-mpdm-opplugin"),next.get("oprno"));
                                            //工序（工序号：%1$s）已汇报，本工序（工序号：%2$s）反审核失败。
                                            msgError = String.format(ResManager.loadKDString("工序（工序号：%1$s）已汇报，本工序（工序号：%2$s）反审核失败。",
                                                    "SequenceControlVal_25", "bd-mpdm-opplugin"),next.get("oprno"),entry.getString("oprno"));
                                        }
                                    }
                                    // Same severity rule and 1000-character cut as on submit.
                                    if(!ispass && "1006".equals(seqreportctrl)){
                                        //工序汇报弱控
                                        if(message.length() > 1000){
                                            message = message.substring(0,1000) + "...";
                                        }
                                        this.addWarningMessage(dataEntity,message);
                                    }else if(!ispass && "1005".equals(seqreportctrl)){
                                        //工序汇报强控
                                        if(msgError.length() > 1000){
                                            msgError = msgError.substring(0,1000) + "...";
                                        }
                                        this.addErrorMessage(dataEntity,msgError);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取工序的前后工序数据
     * @param oprentryIdSet
     * @param srcEntityNum
     * @param seqControlSet
     * @return
     */
    private Map<Long, Map<String, Map<String, Object>>> getOprEntryMap(Set<Long> oprentryIdSet,String srcEntityNum,Set<String> seqControlSet) {
        // Stays empty when no routing bill holds any of the ids; callers then find no neighbours
        // and add no messages.
        Map<Long, Map<String, Map<String,Object>>> oprEntryPrevAndNextData = new HashMap<>(16);
        Set<Long> oprIdSet = new HashSet<>(16);
        // The first query finds the header ids of routing bills that contain any collected
        // operation. The second loads every operation row of those bills, because a neighbour may
        // be an operation that no entry references.
        QFilter qf = new QFilter("oprentryentity.id","in",oprentryIdSet);
        // The DataSet is closed by try-with-resources after reading; the same query name is used
        // for both routing entities.
        try (DataSet rows = QueryServiceHelper.queryDataSet("sfc_manftech.getOprEntryMap", srcEntityNum, "id", qf.toArray(),null)) {
            while (rows.hasNext()) {
                Row row = rows.next();
                Long id = row.getLong("id"); //主单ID
                oprIdSet.add(id);
            }
        }
        if(!oprIdSet.isEmpty()){
            QFilter qf2 = new QFilter("id","in",oprIdSet);
            String simpleFields = "id,oprentryentity.id,oprentryentity.oprno,oprentryentity.oprtotaloutqty,oprentryentity.oprtotalreportqty,oprentryentity.oprparent,oprentryentity.oprctrlstrategy.reportseqctrl";
            // On prop_manftech only rows flagged as stage are loaded, so neighbours are looked for
            // among those rows alone.
            if("prop_manftech".equals(srcEntityNum)){
                //选择的是子工序
                qf2.and(new QFilter("oprentryentity.isstage","=","1"));
            }
            Map<Long,Map<String,Object>> oprDataMap = new HashMap<>(16);
            try (DataSet rows = QueryServiceHelper.queryDataSet("sfc_manftech.getOprAllMap", srcEntityNum, simpleFields, qf2.toArray(),null)) {
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Long id = row.getLong("id"); //主单ID
                    Long entryid = row.getLong("oprentryentity.id"); //工序ID
                    String oprno = row.getString("oprentryentity.oprno");
                    String oprparent = row.getString("oprentryentity.oprparent");
                    String reportseqctrl = row.getString("oprentryentity.oprctrlstrategy.reportseqctrl");
                    // Rows whose operation number is not numeric are dropped, because the sorting
                    // below needs an Integer. Such an operation gets no neighbours, and its
                    // entries are not checked.
                    if(!NumberUtils.isNumber(oprno)){
                        continue;
                    }
                    Integer oprnoInt = Integer.parseInt(oprno);
                    BigDecimal oprtotaloutqty = row.getBigDecimal("oprentryentity.oprtotaloutqty"); //累计转出数量
                    BigDecimal oprtotalreportqty = row.getBigDecimal("oprentryentity.oprtotalreportqty");//累计汇报数量
                    Map<String, Object> newMap = new HashMap<>(16);
                    // oprno is stored as an Integer; the comparators in getOprEntryPrevAndNextData
                    // cast it back.
                    newMap.put("oprno",oprnoInt);
                    newMap.put("id",id);
                    newMap.put("oprparent",oprparent);
                    newMap.put("reportseqctrl",reportseqctrl);
                    newMap.put("entryid",entryid);
                    //累计转出数量，累计汇报数量
                    newMap.put("oprtotaloutqty",oprtotaloutqty);
                    newMap.put("oprtotalreportqty",oprtotalreportqty);
                    // Keyed by entry id, so each operation appears once.
                    oprDataMap.put(entryid,newMap);
                }
            }
            //获取工序的前后的工序
            oprEntryPrevAndNextData = getOprEntryPrevAndNextData(oprDataMap,oprentryIdSet);
        }
        return oprEntryPrevAndNextData;
    }


    /**
     * 获取工序的前后的工序
     * @param oprDataMap
     * @return
     */
    private Map<Long, Map<String, Map<String, Object>>> getOprEntryPrevAndNextData(Map<Long, Map<String, Object>> oprDataMap,Set<Long> oprentryIdSet) {
        //按主单ID分组
        Map<Long, List<Map.Entry<Long, Map<String, Object>>>> grouped = oprDataMap.entrySet().stream().collect(Collectors.groupingBy(entry -> (Long) entry.getValue().get("id")));
        // Each routing bill's rows are sorted by operation number; the neighbour search below
        // sorts again within one parent sequence.
        grouped.replaceAll((id, entries) -> entries.stream()
                .sorted(Comparator.comparingInt(entry -> (Integer) entry.getValue().get("oprno")))
                // 按 oprno 排序
                .collect(Collectors.toList()));
        // 合并所有分组结果
        Map<Long,Map<String,Map<String,Object>>> result = new HashMap<>(16);
        // Each group holds the rows of one routing bill, so rows of different bills never become
        // neighbours.
        for (List<Map.Entry<Long, Map<String, Object>>> entries : grouped.values()) {
            for (int i = 0; i < entries.size(); i++) {
                Map.Entry<Long, Map<String, Object>> current = entries.get(i);
                // Rows that no entry references only serve as neighbours and get no result of
                // their own.
                if(oprentryIdSet.contains(current.getKey())){
                    Map<String, Object> oprRow = current.getValue();
                    String oprparent = (String) oprRow.get("oprparent");
                    // Operations are neighbours only when they share the same oprparent. Example:
                    // parent A with numbers 10, 20 and 30, and parent B with 15. Operation 20 gets
                    // prev 10 and next 30, while 15 gets neither.
                    List<Map.Entry<Long, Map<String, Object>>> newSortList = entries.stream()
                            .filter(entry-> entry.getValue().get("oprparent").equals(oprparent)).sorted(
                                    Comparator.comparingInt(entry -> (Integer) entry.getValue().get("oprno")))
                            .collect(Collectors.toList());
                    for(int k =0 ;k < newSortList.size();k++){
                        Map.Entry<Long, Map<String, Object>> newcurrent = newSortList.get(k);
                        if(current.getKey().equals(newcurrent.getKey())){
                            Map<String, Map<String, Object>> neighbors = new HashMap<>();
                            // Copies of the neighbour rows are stored. The first position gets a
                            // null prev and the last a null next, and callers skip the check for a
                            // null neighbour.
                            Map<String, Object> prev = k > 0 ? new HashMap<>(newSortList.get(k - 1).getValue()) : null;
                            Map<String, Object> next = k < newSortList.size() - 1 ? new HashMap<>(newSortList.get(k + 1).getValue()) : null;
                            neighbors.put("prev",prev);
                            neighbors.put("next",next);
                            // The loop stops at the first match; an entry id occurs once per list
                            // because oprDataMap is keyed by it.
                            result.put(current.getKey(), neighbors);
                            break;
                        }
                    }
                }
            }
        }
        // Maps each collected entry id found in the routing to its "prev" and "next" row maps.
        return result;
    }
}
