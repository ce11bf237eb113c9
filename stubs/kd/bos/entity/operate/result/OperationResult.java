// Stand-in for the host platform: what an operation gives back: success, the ids done, every message.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.interaction.InteractionContext;

public class OperationResult {
    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> infos = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private String message;
    private boolean showMessage = true;
    private InteractionContext interactionContext;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    /**
     * In this stub this returns the same list as getAllErrorOrValidateInfo, unlike the platform,
     * where it holds only the operation's errors and leaves out validation messages.
     */
    public List<IOperateInfo> getAllErrorInfo() {
        return infos;
    }

    public void addErrorInfo(IOperateInfo info) {
        infos.add(info);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }

    public void setInteractionContext(InteractionContext interactionContext) {
        this.interactionContext = interactionContext;
    }

    @Override
    public String toString() {
        return "success=" + success + " ids=" + successPkIds + " message=" + message + " infos=" + infos;
    }
}
