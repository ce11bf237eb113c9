// Stand-in for the host platform: the type of a bill or base data entity.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private String appId;
    private String versionControl;
    private String mainOrg;
    private String extendName;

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

    /** The entity this one extends; an entity that extends none gives its own name. */
    public String getExtendName() {
        return extendName != null ? extendName : getName();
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
