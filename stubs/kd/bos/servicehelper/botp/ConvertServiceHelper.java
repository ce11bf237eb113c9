// Stand-in for the host platform: converts source bills into target bills (the engine is kd.bos.host.Convert).
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.host.Convert;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        return Convert.push(args);
    }
}
