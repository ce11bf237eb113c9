// Stand-in for the host platform: the type of a bill or base data entity.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private String appId;
    private String versionControl;
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The entity this one extends: the stand-in's entities extend none, so their own name. */
    public String getExtendName() {
        return getName();
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getVersionControl() {
        return versionControl;
    }

    public void setVersionControl(String versionControl) {
        this.versionControl = versionControl;
    }
}
