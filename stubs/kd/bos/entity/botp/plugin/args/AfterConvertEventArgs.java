// Stand-in for the host platform: the target bills once the conversion is done, and the source fields read.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs extends AfterFieldMappingEventArgs {
    public AfterConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
        super(targetExtDataEntitySet, fldProperties);
    }
}
