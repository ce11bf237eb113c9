/*
 * Declares a conversion plugin class that adds nothing to its base.
 */
package kd.bd.mpdm.opplugin.botp;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;

public class StockProfitCenterBotpPlugin extends AbstractConvertPlugIn {

}
