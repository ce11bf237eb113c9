// Stand-in for the host platform: the first event of a conversion, with the push's arguments.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.botp.runtime.PushArgs;

public class InitVariableEventArgs {
    private final PushArgs convertArgs;

    public InitVariableEventArgs(PushArgs convertArgs) {
        this.convertArgs = convertArgs;
    }

    public PushArgs getConvertArgs() {
        return convertArgs;
    }
}
