/*
 * Recomputes each process route's routeattr from its process type and material, changes the routes
 * in place and returns only those whose value actually changed. Callers can then save just that
 * list.
 */
package kd.bd.mpdm.business.route;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工艺路线属性：没有物料的路线是通用工艺路线（A），有物料的是物料工艺路线（B）；
 * 返修工艺类型（processtype 为 B）的路线为返修工艺路线（C）。
 */
public class RefreshRouteAttrHelper {

    public static final String ATTR_GENERAL = "A";
    public static final String ATTR_MATERIAL = "B";
    public static final String ATTR_REWORK = "C";

    private RefreshRouteAttrHelper() {
    }

    /**
     * 按工艺类型和物料重算每条路线的 routeattr，返回属性有变化的路线。
     */
    public static List<DynamicObject> refreshRouteAttr(DynamicObject[] routes) {
        List<DynamicObject> changed = new ArrayList<>(routes.length);
        for (DynamicObject route : routes) {
            String attr;
            // The rework process type takes priority, so a rework route that has a material is
            // still C, not B.
            if ("B".equals(route.getString("processtype"))) {
                attr = ATTR_REWORK;
            } else {
                // A material_id of 0 means no material is set. Example: processtype A, material_id
                // 0 and stored routeattr B give A, and the route is returned.
                attr = route.getLong("material_id") == 0L ? ATTR_GENERAL : ATTR_MATERIAL;
            }
            // Routes that already hold the right value are left untouched and are not returned.
            if (!attr.equals(route.getString("routeattr"))) {
                route.set("routeattr", attr);
                changed.add(route);
            }
        }
        return changed;
    }
}
