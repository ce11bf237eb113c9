/*
 * Chooses the order and component list entities for move-material bills by production domain.
 */
package kd.bd.mpdm.business.movematerials;

import kd.bos.entity.ExtendedDataEntity;

/**
 * 挪料单按生产领域（productiondomain）取工单、组件清单的实体
 * A 生产工单（pom），B 流程生产工单（prop）
 */
public class GetEntityNameHelper {

    public static final String DOMAIN_PROCESS = "B";

    private GetEntityNameHelper() {
    }

    public static String getStockEntityNameByDomain(String productiondomain) {
        // The test ignores case, and any value other than "B", including null, selects the pom
        // entities.
        return DOMAIN_PROCESS.equalsIgnoreCase(productiondomain) ? "prop_mftstock" : "pom_mftstock";
    }

    public static String getOrderEntityNameByDomain(String productiondomain) {
        return DOMAIN_PROCESS.equalsIgnoreCase(productiondomain) ? "prop_mftorder" : "pom_mftorder";
    }

    /**
     * 一批挪料单属于同一生产领域，取第一张单的领域
     */
    public static String getOrderEntityNameByDataEntities(ExtendedDataEntity[] dataEntities) {
        String productiondomain = null;
        // A null or empty array gives a null domain and so the pom order entity.
        if (dataEntities != null && dataEntities.length > 0) {
            productiondomain = dataEntities[0].getDataEntity().getString("productiondomain");
        }
        return getOrderEntityNameByDomain(productiondomain);
    }
}
