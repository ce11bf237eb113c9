/*
 * After the delete transaction ends, gathers the deleted bills' ids and bill numbers and hands
 * them to KDTXUtils.executeEC, together with the operation's entity name, a combined business id
 * string, fixed service identifiers and the SnDeleteDtxServiceImpl class name.
 */
package kd.bd.mpdm.opplugin.event;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.common.CommonParam;

/**
 * description: 生产标签规则删除
 *
 */
public class SnDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        registerDeleteService(dataEntities);
    }

    private void registerDeleteService(DynamicObject[] dataEntities) {
        // The id and billno lists are built from the same array in the same order, so position n
        // in each list describes the same bill.
        List<Long> billIds = Arrays.stream(dataEntities).map(k -> k.getLong("id")).collect(Collectors.toList());
        List<String> billnos = Arrays.stream(dataEntities).map(k -> k.getString("billno")).collect(Collectors.toList());
        CommonParam commonParam = new CommonParam();
        commonParam.put("ids", billIds);
        String snEntityName = billEntityType.getName();
        commonParam.put("entityName", snEntityName);
        StringBuilder bizIdBuilder = new StringBuilder();
        for (Long id : billIds) {
            if (bizIdBuilder.length() > 0)
                bizIdBuilder.append(",");
            // Each id becomes entityName#id and entries are joined by commas; with ids 5 and 9 and
            // entity name X the string is X#5,X#9, and an empty batch gives an empty string.
            bizIdBuilder.append(snEntityName).append("#").append(id);
        }
        KDTXUtils.executeEC("sn_operate_mmc", "sn_delete", "mmc", "mpdm", "scm",
                "kd.bd.mpdm.mservice.dtx.SnDeleteDtxServiceImpl", snEntityName, billnos, commonParam, bizIdBuilder.toString(), false);
    }

}
