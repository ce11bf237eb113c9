/*
 * Collects validation messages per bill, entry key and line sequence, then flattens them into one
 * message list per bill id, each with a localized line prefix. Register display names with
 * putEntryDisplayName before calling getValidateInfo, because names are looked up only while
 * flattening.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator.sn;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 *反审核-序列号校验-日志工具
 */
@SdkDeprecated
public class ValidateInfoLogger {

    // 内层map的key是分录行号，0表示该信息不是分录信息
    private Map<String, Map<Integer, List<String>>> validateInfo = new HashMap<>();

    // 用于将entrykey转化为用户友好的分录名称
    private Map<String, String> entryKeyToDisplayName = new HashMap<>();

    /**
     * 将校验信息记入日志
     */
    @SdkDeprecated
    public void putBillEntryInfo(Long billId,String entrykey, int seq, String entryValidateInfo) {
        // Blank messages are dropped, so nothing is stored for them.
        if (StringUtils.isBlank(entryValidateInfo)) {
            return;
        }

        // Bill id and entry key are joined with a dot; getValidateInfo splits on every dot, so
        // only the text up to the next dot is used as the entry name.
        String indexKey = billId+"."+entrykey;
        Map<Integer,List<String>> validateInfosById = validateInfo.get(indexKey);
        if(validateInfosById == null) {
            // A TreeMap keeps line sequences ascending, so messages come out ordered by line
            // within an entry key.
            validateInfosById = new TreeMap<>();
            validateInfo.put(indexKey, validateInfosById);
        }

        List<String> singleEntryInfo = validateInfosById.get(seq);
        if(singleEntryInfo == null) {
            singleEntryInfo = new LinkedList<>();
            validateInfosById.put(seq, singleEntryInfo);
        }

        singleEntryInfo.add(entryValidateInfo);
    }

    /**
     * 获得校验信息
     */
    @SdkDeprecated
    public Map<Long, List<String>> getValidateInfo() {
        Map<Long, List<String>> result = new HashMap<>();

        for (Map.Entry<String, Map<Integer, List<String>>> entries : validateInfo.entrySet()) {
            // Limit -1 keeps trailing empty parts, so an empty entry key still yields a second
            // element.
            String[] key = entries.getKey().split("\\.", -1);
            Long billId = Long.valueOf(key[0]);
            String entryName = key[1];
            String displayName = entryKeyToDisplayName.get(entryName);
            if(displayName == null) {
                displayName = "";
            }

            Map<Integer, List<String>> valMesage = entries.getValue();
            // Several entry keys of one bill share one list; their order follows HashMap iteration
            // and is not fixed.
            List<String> message = result.get(billId);
            if(message == null){
                message = new LinkedList<>();
                result.put(billId, message);
            }

            for (Map.Entry<Integer, List<String>> singleLineValidateInfo : valMesage.entrySet()) {
                Integer seq = singleLineValidateInfo.getKey();
                List<String> entryValMessage = singleLineValidateInfo.getValue();
                String lineInfo = "";
                // Sequence 0 or below marks bill-level information and gets no prefix; display
                // name Entry with sequence 3 gives the prefix Entry第3行.
                if(seq > 0) {
                    lineInfo = String.format(ResManager.loadKDString("%1$s第%2$s行", "ValidateInfoLogger_0", "scmc-sbs-form"), displayName, seq);
                }
                for (String sentryValMessage : entryValMessage) {
                    message.add(lineInfo + sentryValMessage);
                }
            }
        }
        return result;
    }

    /**
     * 维护EntryKey和名称之间的映射，便于生成用户友好的日志信息
     * 本方法需要在getValidateInfo方法之前调用
     */
    @SdkDeprecated
    public void putEntryDisplayName(String entryKey, String entryDisplayName) {
        entryKeyToDisplayName.put(entryKey, entryDisplayName);
    }

}
