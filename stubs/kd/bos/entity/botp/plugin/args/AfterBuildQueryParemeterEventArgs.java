// Stand-in for the host platform: lets a conversion plug-in ask for more source fields.
package kd.bos.entity.botp.plugin.args;

import java.util.LinkedHashSet;
import java.util.Set;

public class AfterBuildQueryParemeterEventArgs {
    private final Set<String> srcFields = new LinkedHashSet<>();

    public void addSrcField(String fieldKey) {
        srcFields.add(fieldKey);
    }

    public Set<String> getSrcFields() {
        return srcFields;
    }
}
