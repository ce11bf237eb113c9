/*
 * Registers a conversion plug-in whose afterConvert hook does nothing, so converted target bills
 * stay exactly as the mapping rules built them.
 */
package kd.bd.mpdm.opplugin.botp;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StockDedicatedOrderConvertPlugin extends AbstractConvertPlugIn {

	private static final Log logger = LogFactory.getLog(StockDedicatedOrderConvertPlugin.class);

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
	}
}
