// Stand-in for the host platform: the type of a bill or base data entity.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private String appId;
    private String versionControl;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getVersionControl() {
        return versionControl;
    }

    public void setVersionControl(String versionControl) {
        this.versionControl = versionControl;
    }
}
