/*
 * Before the operation runs, loads four sumentry fields (oprentry, seqreportctrl, completqty and
 * processseq) and registers SequenceControlVal, so that validator runs with those fields already
 * loaded on the data entities.
 */
package kd.bd.mpdm.opplugin.report.tplop;

import kd.bd.mpdm.opplugin.report.validator.SequenceControlVal;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class ReportSequenceControlOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("sumentry.oprentry");
        e.getFieldKeys().add("sumentry.seqreportctrl");
        e.getFieldKeys().add("sumentry.completqty");
        e.getFieldKeys().add("sumentry.processseq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //顺序报工管控校验器
        e.addValidator(new SequenceControlVal());
    }
}
