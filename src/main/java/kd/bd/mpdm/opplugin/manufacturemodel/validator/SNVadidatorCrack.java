/*
 * Runs the serial-number validation set up in the enabled sbs_snbillconfig record for this entity
 * and attaches its messages to the matching bills. The bill primary keys of the batch are
 * collected and passed, with the operation key, to SerialNumberValidator.build. After validateExec
 * returns, the messages gathered in the ValidateInfoLogger, keyed by bill id, are mapped back to
 * the batch's entities.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.opplugin.manufacturemodel.validator.sn.SerialNumberValidator;
import kd.bd.mpdm.opplugin.manufacturemodel.validator.sn.ValidateInfoLogger;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按序列号单据配置执行序列号校验
 */
public class SNVadidatorCrack extends AbstractValidator {
    @Override
    public void validate() {

        final int length = this.dataEntities.length;
        Map<Object, ExtendedDataEntity> billIdToDataEntityMap = new HashMap<>(length);
        List<Long> billIds = new ArrayList<>(length);
        for (int dataEntityIndex = 0; dataEntityIndex < length; dataEntityIndex++) {
            ExtendedDataEntity extendedDataEntity = this.dataEntities[dataEntityIndex];
            // The primary key is cast to Long, so bills with a non-Long key fail here; the map is
            // keyed the same way so the ids in the logger can find their entities.
            Long billId = (Long)extendedDataEntity.getBillPkId();
            billIdToDataEntityMap.put(billId, extendedDataEntity);
            billIds.add(billId);
        }

        // 加载序列号规则配置
        Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache("sbs_snbillconfig",
                new QFilter("srcbillobj", "=", this.getEntityKey())
                        .and("enable", "=", Boolean.TRUE)
                        .toArray());
        // With no enabled configuration for this entity, no validation runs.
        if (cfgs == null || cfgs.isEmpty()) {
            return;
        }
        ValidateInfoLogger validateInfo = new ValidateInfoLogger();
        // Starts empty and is handed to the builder.
        Map<String, Set<Long>> hasHandleBillMap = new HashMap<>(2);
        // Only the first configuration returned by the map is used.
        DynamicObject cfg = cfgs.values().iterator().next();
        SerialNumberValidator.build(cfg, billIds, this.getOperateKey(), hasHandleBillMap, validateInfo)
                .validateExec();
        Map<Long, List<String>> errorMessageData = validateInfo.getValidateInfo();
        for (Map.Entry<Long, List<String>> errorMessageEntry: errorMessageData.entrySet()) {
            Object billId = errorMessageEntry.getKey();
            ExtendedDataEntity errorDataEntity = billIdToDataEntityMap.get(billId);
            // Messages for ids outside the batch fall back to the entity whose id is 0L, if the
            // batch contains one.
            if (errorDataEntity == null) {
                // 找不到对应单据时取标识为0的单据
                errorDataEntity = billIdToDataEntityMap.get(0L);
            }
            // Messages with neither a matching entity nor a 0L fallback are dropped.
            if (errorDataEntity != null) {
                List<String> errorMessages = errorMessageEntry.getValue();
                for (String errorMessage: errorMessages) {
                    this.addErrorMessage(errorDataEntity, errorMessage);
                }
            }
        }
    }
}
