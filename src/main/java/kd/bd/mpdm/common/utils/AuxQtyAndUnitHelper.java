/*
 * Recomputes a row's auxiliary quantity from its base quantity when the material has an auxiliary
 * unit. The unit is chosen and written to unit2nd, and the quantity is derived through the
 * material's unit conversion rate. The keys for base quantity, base unit and auxiliary quantity
 * are passed in, so one method serves different entry layouts.
 */
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 辅助单位与辅助数量换算
 */
public class AuxQtyAndUnitHelper {

    /** 换算方向：由辅助数量反算，辅助数量不按基本数量重算 */
    private static final String CONVERT_FROM_AUX = "B";

    private AuxQtyAndUnitHelper() {
    }

    /**
     * 按物料的辅助单位换算分录的辅助数量：the row's auxiliary unit (the given one, else the material's
     * auxptyunit) is set on the row and its quantity computed from the base quantity through the unit
     * conversion base unit -> auxiliary unit. A material without an auxiliary unit clears both; a
     * material converting from the auxiliary side, or a missing conversion, leaves the quantity.
     */
    public static void changeUntAndQty(DynamicObject entry, DynamicObject material, DynamicObject auxUnit,
            String baseQtyKey, String baseUnitKey, String auxQtyKey) {
        // The material's auxptyunit decides everything: when it is empty, a passed auxUnit is
        // ignored as well.
        DynamicObject unit = material.getDynamicObject("auxptyunit") == null ? null
                : auxUnit != null ? auxUnit : material.getDynamicObject("auxptyunit");
        entry.set("unit2nd", unit);
        if (unit == null) {
            entry.set(auxQtyKey, BigDecimal.ZERO);
            return;
        }
        DynamicObject baseUnit = entry.getDynamicObject(baseUnitKey);
        // Rows without a base unit, and materials set to convert from the auxiliary side, keep
        // their current auxiliary quantity, even though unit2nd has already been set.
        if (baseUnit == null || CONVERT_FROM_AUX.equals(material.getString("unitconvertdir"))) {
            return;
        }
        // The conversion is looked up by the master material when there is one, otherwise by the
        // material itself.
        Long materialId = material.getDynamicObject("masterid") != null
                ? (Long) material.getDynamicObject("masterid").getPkValue() : (Long) material.getPkValue();
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, (Long) baseUnit.getPkValue(), (Long) unit.getPkValue());
        // A zero denominator would make the division throw, so in that case the quantity is left
        // as it is.
        if (conv == null || conv.getInt("denominator") == 0) {
            return;
        }
        BigDecimal precision = unit.get("precision") == null ? null : unit.getBigDecimal("precision");
        // qty = base × numerator ÷ denominator, rounded half-up to the unit's precision, or to 10
        // places when the precision is empty. For example, base 7 with rate 1/3 and precision 2
        // gives 2.33.
        BigDecimal qty = entry.getBigDecimal(baseQtyKey).multiply(new BigDecimal(conv.getInt("numerator")))
                .divide(new BigDecimal(conv.getInt("denominator")), precision == null ? 10 : precision.intValue(), RoundingMode.HALF_UP);
        entry.set(auxQtyKey, qty);
    }
}
