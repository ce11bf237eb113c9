/*
 * After a push conversion, takes every generated target bill of the target main type, sends them
 * in order with the type name to the imBillsAfterConvert method of the scmc/im InvBillBotpService
 * business service, and puts the returned bills back into the same entity slots.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 下推后调用库存服务处理目标单据
 */
public class DealInvSchemeBotpPlugin extends AbstractConvertPlugIn
{

	@Override
	public void afterConvert(AfterConvertEventArgs e)
	{
		super.afterConvert(e);
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		String tgtMainType = this.getTgtMainType().toString();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
		List<DynamicObject> bills = new ArrayList<>(entitys.length);
		for (int i = 0; i < entitys.length; i++)
		{
			DynamicObject obj = entitys[i].getDataEntity();
			bills.add(obj);
		}
		// The reply is cast to a list and read by index below, so it has to hold at least as many
		// bills as were sent, in the same order.
		bills = (List<DynamicObject>) DispatchServiceHelper.invokeBizService("scmc", "im", "InvBillBotpService",
				"imBillsAfterConvert", new Object[]
				{ tgtMainType, bills });
		for (int i = 0; i < entitys.length; i++)
		{
			entitys[i].setDataEntity(bills.get(i));
		}
	}

}
