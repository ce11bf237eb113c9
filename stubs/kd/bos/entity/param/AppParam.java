// Stand-in for the host platform: names the parameters of an application for an organization.
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private Long orgId;

    /**
     * The actBookId (and, through the other constructor, the viewType) is not kept in this stub,
     * unlike the platform's AppParam, which stores both and returns them from its getters.
     */
    public AppParam(String appId, Long orgId, Long actBookId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this(appId, orgId, actBookId);
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
