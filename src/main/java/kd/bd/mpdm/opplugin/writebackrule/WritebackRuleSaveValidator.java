/*
 * Checks writeback rule records when they are saved or submitted, adding an error message to a
 * record for each problem found. validate runs the field-mapping checks for both operations and
 * then, for submit only, the match-condition and match-key checks. A record can collect several
 * messages, because most checks report and carry on. Row numbers in messages are 1-based positions
 * in the mapping entry collection.
 */
package kd.bd.mpdm.opplugin.writebackrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 回写规则保存校验器
 */
public class WritebackRuleSaveValidator extends AbstractValidator {

    private static final String ENTRY_FIELD_MAP = "mappingentry"; // 字段映射分录
    private static final String ENTRY_MATCH = "matchentry"; // 匹配条件分录
    private static final String CONVERT_TYPE = "cvttype"; // 转换类型
    private static final String DEST_FIELD_FLAG = "destflag"; // 目标字段标识
    private static final String SOURCE_FIELD_FLAG = "srcflag"; // 源字段标识
    private static final String FORMULA_TAG = "calculateexc_tag"; // 公式标记
    private static final String IS_MATCH_KEY = "ismatchkey"; // 是否匹配键

    /**
     * Values compared with each mapping row's cvttype; a row with any other value skips both
     * blank-field checks.
     */
    private static final String BY_SOURCE_FIELD = "source_field";
    private static final String BY_FORMULA = "formula";
    private static final String BY_OTHER = "other";

    @Override
    public void validate() {
        String operate = getOperateKey();
        ExtendedDataEntity[] objs = getDataEntities();
        // With no records there is nothing to check.
        if (objs == null || objs.length == 0) {
            return;
        }

        // Operation keys are compared ignoring case. A submit passes this branch and the next one,
        // so a submitted record can collect errors from both methods.
        if ("save".equalsIgnoreCase(operate) || "submit".equalsIgnoreCase(operate)) {
            for (ExtendedDataEntity obj : objs) {
                saveAndSubmitVerify(obj);
            }
        }
        if ("submit".equalsIgnoreCase(operate)) {
            for (ExtendedDataEntity obj : objs) {
                submitVerify(obj);
            }
        }
    }

    /**
     * 保存与提交操作的校验规则
     */
    private void saveAndSubmitVerify(ExtendedDataEntity obj) {
        DynamicObject dynObj = obj.getDataEntity();
        DynamicObjectCollection mapEntries = dynObj.getDynamicObjectCollection(ENTRY_FIELD_MAP);

        // With no mapping rows, one message is added and the row checks are skipped, since there
        // are no rows to scan.
        if (mapEntries == null || mapEntries.isEmpty()) {
            addErrorMessage(obj, ResManager.loadKDString("请填写字段映射信息。", "WritebackRuleSaveValidator_0",
                    "bd-mpdm-opplugin"));
            return;
        }

        // Row numbers are gathered per problem so each problem gives one message listing all its
        // rows, e.g. rows 2 and 5 give "2，5".
        List<String> srcFlagErrors = new ArrayList<>();
        List<String> formulaErrors = new ArrayList<>();
        // 用于检查目标字段标识的重复性，key为标识，value为出现的行号集合
        Map<String, Set<Integer>> duplicateDestFlags = new HashMap<>();

        for (int i = 0; i < mapEntries.size(); i++) {
            DynamicObject row = mapEntries.get(i);
            String cvtType = row.getString(CONVERT_TYPE);

            // 检查源字段标识
            if (BY_SOURCE_FIELD.equals(cvtType)) {
                String srcFlag = row.getString(SOURCE_FIELD_FLAG);
                if (StringUtils.isBlank(srcFlag)) {
                    srcFlagErrors.add(String.valueOf(i + 1));
                }
            }

            // 检查计算公式
            if (BY_FORMULA.equals(cvtType) || BY_OTHER.equals(cvtType)) {
                String formula = row.getString(FORMULA_TAG);
                if (StringUtils.isBlank(formula)) {
                    formulaErrors.add(String.valueOf(i + 1));
                }
            }

            // 收集目标字段标识，准备检查重复
            String destFlag = row.getString(DEST_FIELD_FLAG);
            // Blank destination flags are not collected, so several rows with empty flags never
            // count as duplicates.
            if (StringUtils.isNotBlank(destFlag)) {
                int rowNum = i + 1;
                // Example: destflag "qty" on rows 1 and 3 gives the entry "qty" → {1, 3}, which is
                // reported below.
                duplicateDestFlags.computeIfAbsent(destFlag, k -> new HashSet<>()).add(rowNum);
            }
        }

        // 输出源字段标识为空的错误
        if (!srcFlagErrors.isEmpty()) {
            addErrorMessage(obj,
                    String.format(ResManager.loadKDString(
                                    "实体字段映射的第%1$s行映射类型为源单字段，源字段标识不能为空，请进行赋值。",
                                    "WritebackRuleSaveValidator_1", "bd-mpdm-opplugin"),
                            String.join("，", srcFlagErrors)));
        }

        // 输出计算公式为空的错误
        if (!formulaErrors.isEmpty()) {
            addErrorMessage(obj,
                    String.format(ResManager.loadKDString(
                                    "实体字段映射的第%1$s行映射类型为计算公式，计算公式不能为空，请进行赋值。",
                                    "WritebackRuleSaveValidator_2", "bd-mpdm-opplugin"),
                            String.join("，", formulaErrors)));
        }

        // 检查目标字段标识重复
        for (Map.Entry<String, Set<Integer>> entry : duplicateDestFlags.entrySet()) {
            Set<Integer> rows = entry.getValue();
            // Each duplicated flag gives its own message. Row numbers come from a HashSet, so the
            // order in which they are listed is not guaranteed.
            if (rows.size() > 1) { // 超过1行则视为重复
                List<String> rowStrs = new ArrayList<>(rows.size());
                for (Integer rowNum : rows) {
                    rowStrs.add(String.valueOf(rowNum));
                }
                addErrorMessage(obj,
                        String.format(ResManager.loadKDString(
                                        "实体字段映射的第%1$s行的目标字段标识重复。",
                                        "WritebackRuleSaveValidator_3", "bd-mpdm-opplugin"),
                                String.join("，", rowStrs)));
            }
        }
    }

    /**
     * 提交操作的校验规则
     */
    private void submitVerify(ExtendedDataEntity obj) {
        DynamicObject dynObj = obj.getDataEntity();
        DynamicObjectCollection mapEntries = dynObj.getDynamicObjectCollection(ENTRY_FIELD_MAP);
        DynamicObjectCollection matchEntries = dynObj.getDynamicObjectCollection(ENTRY_MATCH);

        // 检查匹配条件是否为空
        if (matchEntries == null || matchEntries.isEmpty()) {
            addErrorMessage(obj, ResManager.loadKDString("匹配条件分录不能为空。", "WritebackRuleSaveValidator_4",
                    "bd-mpdm-opplugin"));
        }

        // 表头回写表头时无需检查匹配键
        String writebackType = dynObj.getString("writebacktype");
        // Records of type head_wb_head skip the match-key check entirely.
        if ("head_wb_head".equals(writebackType)) {
            return;
        }

        // Empty mappings were already reported by saveAndSubmitVerify during submit, so this
        // returns without adding a duplicate message.
        if (mapEntries == null || mapEntries.isEmpty()) {
            return;
        }

        // 检查是否至少存在一个匹配键
        boolean hasMatchKey = false;
        for (DynamicObject row : mapEntries) {
            Boolean isMatchKey = row.getBoolean(IS_MATCH_KEY);
            // Boolean.TRUE.equals treats a null value as not a match key. The loop stops at the
            // first flagged row.
            if (Boolean.TRUE.equals(isMatchKey)) {
                hasMatchKey = true;
                break;
            }
        }

        // At most one error is added here, however many rows lack the flag.
        if (!hasMatchKey) {
            addErrorMessage(obj, ResManager.loadKDString("字段映射分录中至少需要一个匹配键。",
                    "WritebackRuleSaveValidator_5", "bd-mpdm-opplugin"));
        }
    }
}
