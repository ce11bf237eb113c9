// Stand-in for the host platform: the organization views, by the view number held in bos_org_structure rows.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_ORGUNIT("01"),
    IS_ADMINISTRATIVE("02"),
    IS_INVENTORY("05"),
    IS_ACCOUNTING("10");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
