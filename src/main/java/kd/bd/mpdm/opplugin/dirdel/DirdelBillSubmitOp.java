/*
 * Operation plugin for submitting the direct-delivery bill: before the operation runs it adds the
 * completion flag, source and target row links, quantity fields, the allocation entry and material
 * and batch fields to the properties to load, then registers DirDelBillSubmitValidator so it
 * checks the loaded bills.
 */
package kd.bd.mpdm.opplugin.dirdel;

import java.util.List;

import kd.bd.mpdm.opplugin.dirdel.validator.DirDelBillSubmitValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class DirdelBillSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // Keys added to this list ask the platform to load those properties onto the bills that
        // the operation and its validators receive.
        List<String> fieldKeys = args.getFieldKeys();

        fieldKeys.add("complete");
        fieldKeys.add("sourcebill");//来源单据
        fieldKeys.add("sou_entryid");//来源单据行id
        fieldKeys.add("tar_entryid");//目标单据行id

        fieldKeys.add("sou_dirdelbaseqty");//直运需求量
        fieldKeys.add("sou_allobaseqty");//已调拨量
        fieldKeys.add("tar_usebaseqty");//占用   库存量
        fieldKeys.add("tar_confirmbaseqty");//已确认发货量


        fieldKeys.add("allo_entry");//分配信息

        fieldKeys.add("sou_mainmaterial");//物料
        fieldKeys.add("sou_auxproperty");//辅助属性
        fieldKeys.add("sou_materialinv");//批号
        fieldKeys.add("sou_prodate");//生产日期
        fieldKeys.add("sou_expiredate");//有效期至
        fieldKeys.add("sou_batchno");//质保流水号
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Registered after the base call, so this validator runs alongside any added by the
        // superclass.
        args.addValidator(new DirDelBillSubmitValidator());
    }
}
