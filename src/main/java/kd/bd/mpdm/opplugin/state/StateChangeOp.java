/*
 * Changes the state of a batch of bills in two phases that share instance fields. Before the
 * transaction, each valid entity is screened: when a system parameter is on, entities whose state
 * field holds one fixed status id are rejected with a message. The remaining ids go to
 * StateService.StateChange, and rejected ids get messages. The operation's entity list is then cut
 * down to the accepted bills. When the transaction begins, the rule matching the operation key
 * supplies a field and a status id; accepted bills get that status, are saved, and project or WBS
 * rows also have fprostatus written by SQL.
 */
package kd.bd.mpdm.opplugin.state;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.state.StateService;
import kd.bd.mpdm.business.state.mservice.StateServiceImpl;
import kd.bd.mpdm.common.state.model.StateRuleModel;
import kd.bd.mpdm.common.state.model.StateSchemeModel;
import kd.bd.mpdm.common.utils.DBUtils;
import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bd.mpdm.opplugin.state.validator.StateChangeAuditValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 状态更新操作插件
 * 更新之前判断是否可以更新
 * 保存成功后再直接更新一次状态字段
 */
public class StateChangeOp extends AbstractOperationServicePlugIn {

    /**
     * Ids that passed screening and the state service, filled in beforeExecuteOperationTransaction
     * and read in beginOperationTransaction, so the before phase must run first.
     */
    private Set<Long> successIds = new HashSet<>(4);

    /**
     * Ids the state service rejected; they are removed from successIds right after the service
     * call.
     */
    private Set<Long> errorIds = new HashSet<>(4);

    /**
     * Taken from the service result's "stateScheme" entry; only the first scheme's rules are
     * consulted when writing the status.
     */
    private List<StateSchemeModel> stateSchemes;
    /**
     * Collected by appendErrorMsg and shown as one newline-joined message on the operation result.
     */
    private List<String> errorMsgList = new ArrayList<>(4);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if (!successIds.isEmpty()) {
            // The first rule whose billstate equals the operation key, ignoring case, wins; for
            // example, key "close" matches billstate "CLOSE".
            Map<Long, StateRuleModel> rules = stateSchemes.get(0).getStateRuleModels();
            String attribute = null;
            Long stateId = null;
            for (Map.Entry<Long, StateRuleModel> rule : rules.entrySet()) {
                if (operationKey.equalsIgnoreCase(rule.getValue().getBillstate())) {
                    attribute = rule.getValue().getBillfield();
                    stateId = rule.getValue().getBillstateid();
                    break;
                }
            }
            // Nothing is written or saved when no rule matches or the matched rule names no field.
            if (attribute != null && !attribute.isEmpty()) {
                String entityTypeName = this.billEntityType.getName();
                DynamicObject stateObject = null;
                // With no state id, stateObject stays null, so the matched field is set to null on
                // accepted bills.
                if (stateId != null)
                    stateObject = BusinessDataServiceHelper.loadSingle(stateId, "bd_projectstatus");
                for (DynamicObject dataEntity : e.getDataEntities()) {
                    if (successIds.contains(Long.parseLong(dataEntity.getPkValue().toString())))
                        dataEntity.set(attribute, stateObject);
                    // Project bills get the update time and current user on every entity in the
                    // list, not only on ids in successIds.
                    if ("pmpd_project".equals(entityTypeName)) {
                        long userId = RequestContext.get().getCurrUserId();
                        dataEntity.set("pjsuptime", new Date());
                        dataEntity.set("pjsupuser", userId);
                    }
                }
                SaveServiceHelper.save(e.getDataEntities());
                // The SQL repeats the status write directly on the table column, limited to
                // accepted ids through an IN clause; task bills and other entity types get no SQL
                // update.
                if (!successIds.isEmpty() && stateId != null) {
                    if ("pmpd_project".equals(entityTypeName)) {
                        SqlBuilder sqlBuilder = new SqlBuilder();
                        sqlBuilder.append("update t_bd_project set fprostatus = ");
                        sqlBuilder.append(stateId.toString());
                        sqlBuilder.append(" where ");
                        sqlBuilder.appendIn("fid", successIds.toArray());
                        // Runs in the operation's transaction, so the column update commits or rolls
                        // back with the save above.
                        DBUtils.execute(new DBRoute("sys"), sqlBuilder);
                    } else if ("pmts_wbs".equals(entityTypeName)) {
                        SqlBuilder sqlBuilder = new SqlBuilder();
                        sqlBuilder.append("update t_bd_wbs set fprostatus = ");
                        sqlBuilder.append(stateId.toString());
                        sqlBuilder.append(" where ");
                        sqlBuilder.appendIn("fid", successIds.toArray());
                        DBUtils.execute(new DBRoute("sys"), sqlBuilder);
                    }
                }
            }
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // The extended entity name is what is passed to the state service as the page bill.
        String pageBill = this.billEntityType.getExtendName();
        List<ExtendedDataEntity> dataEntities = e.getValidExtDataEntities();
        Set<Long> ids = new HashSet<>(16);
        String name = this.billEntityType.getName();

        // 是否进行财务关闭状态校验，是则限制「财务关闭」状态下的项目更新状态，否则不校验
        boolean checkFicloseFinal = Boolean.parseBoolean(
                ManuSysParameterUtil.getParamCacheVal(
                        "pmpd_statechange",
                        "statechange_ficlose_final", "true")
        );
        for (ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject info = dataEntity.getDataEntity();
            // The parameter is read with the default "true", so the check runs unless it is
            // explicitly set to false.
            if (checkFicloseFinal) {
                // 定义需要检查的状态字段名
                String stateField = null;
                if ("pmpd_project".equals(name)) {
                    stateField = "prjstate";
                } else if ("pmts_wbs".equals(name) || "pmts_task".equals(name)) {
                    stateField = "prostatus";
                }
                // 检查状态是否为财务关闭，如果是则跳过该条，不纳入流程
                if (stateField != null) {
                    Object state = info.get(stateField);
                    boolean isFinCloseState = false;
                    // The state field may hold a raw id or a loaded object, and both forms are
                    // compared against the same fixed id; any other value, including null, counts
                    // as not matching.
                    if (state instanceof Long) {
                        isFinCloseState = ((Long) state).compareTo(696208443861947392L) == 0;
                    } else if (state instanceof DynamicObject) {
                        isFinCloseState = ((DynamicObject) state).getLong("id") == 696208443861947392L;
                    }
                    if (isFinCloseState) {
                        // 生成差异化提示信息
                        if ("pmpd_project".equals(name)) {
                            String errMsg = ResManager.loadKDString("项目状态为财务关闭，不允许更新状态。", "StateChangeOp_1", "bd-mpdm-opplugin");
                            appendErrorMsg(dataEntity, errMsg);
                        } else if ("pmts_wbs".equals(name)) {
                            String errMsg = ResManager.loadKDString("WBS状态为财务关闭，不允许更新状态。", "StateChangeOp_2", "bd-mpdm-opplugin");
                            appendErrorMsg(dataEntity, errMsg);
                        } else if ("pmts_task".equals(name)) {
                            String errMsg = ResManager.loadKDString("任务状态为财务关闭，不允许更新状态。", "StateChangeOp_3", "bd-mpdm-opplugin");
                            appendErrorMsg(dataEntity, errMsg);
                        }
                        // A skipped entity is added to neither ids nor successIds, so it is not
                        // sent to the service and is dropped when the entity list is filtered
                        // below.
                        continue;
                    }
                }
            }


            ids.add(Long.parseLong(info.getPkValue().toString()));
            successIds.add(Long.parseLong(info.getPkValue().toString()));
        }
        if (!ids.isEmpty()) {
            StateService stateService = new StateServiceImpl();
            // The result map is read for "errorList", whose entries carry "error_ids" and
            // "error_msg", and for "stateScheme".
            Map<String, Object> stateChangeMap = stateService.StateChange(operationKey, pageBill, ids);
            List<Map<String, Object>> errorList = (List<Map<String, Object>>) stateChangeMap.get("errorList");
            if (errorList != null) {
                for (Map<String, Object> errorMap : errorList) {
                    Set<Long> errIds = (Set<Long>) errorMap.get("error_ids");
                    for (ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {
                        // Rejected ids are matched through getBillPkId here, while the filtering
                        // below compares each entity's getPkValue.
                        if (errIds.contains(Long.parseLong(dataEntity.getBillPkId().toString()))) {
                            appendErrorMsg(dataEntity, errorMap.get("error_msg").toString());
                            errorIds.add(Long.parseLong(dataEntity.getBillPkId().toString()));
                        }
                    }
                }
            }
            successIds.removeAll(errorIds);
            List<DynamicObject> successObjs = new ArrayList<>(successIds.size());
            stateSchemes = (List<StateSchemeModel>) stateChangeMap.get("stateScheme");
            for (DynamicObject dataEntity : e.getDataEntities()) {
                if (successIds.contains(Long.parseLong(dataEntity.getPkValue().toString()))) {
                    successObjs.add(dataEntity);
                }
            }
            // Replacing the entities means beginOperationTransaction later sees only the accepted
            // bills.
            e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
        }

        // The messages are only shown; the operation is not failed here, so accepted bills still
        // proceed.
        if (!errorMsgList.isEmpty()) {
            operationResult.setMessage(String.join("\n", errorMsgList));
            operationResult.setShowMessage(true);
        }
    }

    /**
     * 设置更新的错误信息
     */
    private void appendErrorMsg(ExtendedDataEntity dataEntity, String errMsg) {
        String billNo = dataEntity.getBillNo();
        // A non-blank bill number is prefixed with a full-width colon, for example "P001：message";
        // a null or blank number gives the bare message.
        if (billNo != null && !billNo.trim().isEmpty()) {
            errorMsgList.add(billNo + "：" + errMsg);
        } else {
            errorMsgList.add(errMsg);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new StateChangeAuditValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields must be loaded for the checks and writes above; prjstate, pjsuptime and
        // pjsupuser are loaded only for projects, and prostatus only for WBS and tasks.
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("number");
        String name = this.billEntityType.getName();
        if ("pmpd_project".equals(name)) {
            e.getFieldKeys().add("prjstate");
            e.getFieldKeys().add("pjsuptime");
            e.getFieldKeys().add("pjsupuser");
        } else if ("pmts_wbs".equals(name) || "pmts_task".equals(name)) {
            e.getFieldKeys().add("prostatus");
        }
    }
}
