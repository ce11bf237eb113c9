// Stand-in for the host platform: the current user (settable by the start or a test), account and trace.
package kd.bos.context;

public class RequestContext {
    /**
     * One context is shared by every thread here, while the platform keeps a separate one for each
     * request thread.
     */
    private static RequestContext current = new RequestContext();
    private long currUserId = 1L;
    private String accountId = "account";
    private String traceId = "trace";

    public static RequestContext get() {
        return current;
    }

    public static void reset() {
        current = new RequestContext();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }
}
