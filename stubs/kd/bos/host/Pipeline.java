// Stand-in for the host platform: runs an operation's plug-ins, validators and own effect in the host's order.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public final class Pipeline {
    private static final kd.bos.logging.Log LOG = kd.bos.logging.LogFactory.getLog(Pipeline.class);
    /** The last bill number given where no code rule numbers the entity. */
    private static final java.util.concurrent.atomic.AtomicLong NUMBERS = new java.util.concurrent.atomic.AtomicLong();
    private Pipeline() {
    }

    public static OperationResult run(String opKey, String entity, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption opt = option == null ? OperateOption.create() : option;
        MainEntityType type = Store.type(entity);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (Object made : Host.create(entity, opKey)) {
            if (made instanceof AbstractOperationServicePlugIn) {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) made;
                p.initialize(type, opKey, opt, result);
                plugins.add(p);
            } else if (made instanceof AbstractValidator) {
                validators.add((AbstractValidator) made);
            }
        }
        for (DynamicObject bill : bills) {
            result.getBillNos().put(Store.key(bill.getPkValue()), new ExtendedDataEntity(bill, 0, 0).getBillNo());
        }
        boolean inTransaction = false;
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs add = new AddValidatorsEventArgs(validators, bills);
            plugins.forEach(p -> p.onAddValidators(add));
            Set<String> fields = new LinkedHashSet<>(prepare.getFieldKeys());
            for (AbstractValidator v : validators) {
                v.setEntityKey(entity);
                v.setOperateKey(opKey);
                v.setOption(opt);
                fields.addAll(v.preparePropertys());
            }
            // The gathered field list is only logged here. Every bill still reaches the plug-ins
            // and validators with all of its fields. On the platform, only the fields that
            // onPreparePropertys and the validators name are loaded. So a plug-in that reads a
            // field it never declared works in this stub but can fail on the platform.
            if (!fields.isEmpty()) {
                LOG.info("fields the plug-ins and validators of " + entity + " " + opKey + " have loaded: " + fields);
            }

            List<DynamicObject> valid = new ArrayList<>(Arrays.asList(bills));
            for (AbstractValidator v : validators) {
                ExtendedDataEntity[] ext = new ExtendedDataEntity[valid.size()];
                for (int i = 0; i < ext.length; i++) {
                    ext[i] = new ExtendedDataEntity(valid.get(i), Arrays.asList(bills).indexOf(valid.get(i)), 0);
                }
                v.prepare(entity, opKey, opt, ext);
                v.setOperationName(Host.operationName(entity, opKey));
                v.validate();
                Set<DynamicObject> failed = new LinkedHashSet<>();
                for (IOperateInfo info : v.getMessages()) {
                    result.addErrorInfo(info);
                    if (info.getLevel() == ErrorLevel.Error || info.getLevel() == ErrorLevel.FatalError) {
                        int index = info instanceof ValidationErrorInfo ? ((ValidationErrorInfo) info).getDataEntityIndex() : -1;
                        for (ExtendedDataEntity e : ext) {
                            if (index >= 0 ? e.getDataEntityIndex() == index
                                    : Store.key(e.getBillPkId()) != null && Store.key(e.getBillPkId()).equals(Store.key(info.getPkValue()))) {
                                failed.add(e.getDataEntity());
                            }
                        }
                    }
                }
                valid.removeAll(failed);
            }
            if (valid.size() < bills.length) {
                result.setSuccess(false);
            }

            ExtendedDataEntity[] validExt = new ExtendedDataEntity[valid.size()];
            for (int i = 0; i < validExt.length; i++) {
                validExt[i] = new ExtendedDataEntity(valid.get(i), i, 0);
            }
            BeforeOperationArgs before = new BeforeOperationArgs(opKey, valid.toArray(new DynamicObject[0]), validExt);
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
            DynamicObject[] todo = before.getDataEntities();
            if (todo.length == 0) {
                result.setSuccess(false);
                return finish(plugins, result);
            }

            Db.begin();
            inTransaction = true;
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, todo);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            todo = begin.getDataEntities();
            ownEffect(opKey, entity, todo);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, todo);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(end);
            }
            Db.commit();
            inTransaction = false;

            for (DynamicObject bill : todo) {
                result.getSuccessPkIds().add(bill.getPkValue());
                result.getBillNos().put(Store.key(bill.getPkValue()), new ExtendedDataEntity(bill, 0, 0).getBillNo());
            }
            AfterOperationArgs after = new AfterOperationArgs(opKey, todo);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(after);
            }
        } catch (RuntimeException ex) {
            if (inTransaction) {
                Db.rollback();
            }
            result.setSuccess(false);
            result.getSuccessPkIds().clear();
            if (!(ex instanceof KDBizException)) {
                System.err.println("[ERROR] operation " + opKey + " on " + entity + " failed:");
                ex.printStackTrace();
            }
            fail(result, ex.getMessage() == null ? ex.toString() : ex.getMessage());
            return result;
        }
        return finish(plugins, result);
    }

    private static OperationResult finish(List<AbstractOperationServicePlugIn> plugins, OperationResult result) {
        ReturnOperationArgs ret = new ReturnOperationArgs(result);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onReturnOperation(ret);
        }
        return result;
    }

    private static void fail(OperationResult result, String message) {
        result.setMessage(message);
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, null);
        info.setMessage(message);
        result.addErrorInfo(info);
    }

    /** Gives each new bill (with a bill status) without a bill number one: from the entity's code rule, else the stand-in's own. */
    private static void number(String entity, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if (bill.containsProperty("billstatus") && Store.stored(entity, bill.getPkValue()) == null
                    && kd.bos.util.StringUtils.isEmpty(bill.getString("billno"))) {
                String number = CodeRuleServiceHelper.getNumber(entity, bill, String.valueOf(bill.getLong("org")));
                bill.set("billno", number != null ? number : entity + "-" + NUMBERS.incrementAndGet());
            }
        }
    }

    /** What the operation itself does to the bills, beside its plug-ins. */
    static void ownEffect(String opKey, String entity, DynamicObject[] bills) {
        String status;
        switch (opKey) {
            case "save":
                status = null;
                number(entity, bills);
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unsubmit":
                status = "A";
                break;
            case "unaudit":
                status = "B";
                break;
            case "delete":
                for (DynamicObject bill : bills) {
                    Store.remove(entity, bill.getPkValue());
                    // a deleted bill takes the links to its sources with it
                    for (DynamicObject link : Query.find(BFTrackerServiceHelper.LINK_ENTITY,
                            new QFilter("tbillentity", "=", entity).and("tbillid", "=", bill.getPkValue()).toArray())) {
                        Store.remove(BFTrackerServiceHelper.LINK_ENTITY, link.getPkValue());
                    }
                }
                return;
            default:
                return;
        }
        for (DynamicObject bill : bills) {
            if (status != null) {
                String field = !bill.containsProperty("billstatus") && bill.containsProperty("status") ? "status" : "billstatus";
                bill.set(field, status);
            }
            Store.save(bill);
        }
    }
}
