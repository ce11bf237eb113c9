// Stand-in for the host platform: the base of an operation's business-rule action; it gets the same events as a plug-in.
package kd.bos.entity.operate.bizrule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class AbstractOpBizRuleAction extends AbstractOperationServicePlugIn {
}
