/*
 * Links order entries to lot main file records in two passes. The first pass gathers the distinct
 * lot numbers of all bills so that one load covers them. The second pass looks each entry up by
 * the key "number#materialMasterId" and writes the lot field in place. isUseLotMainFile is a
 * separate switch that callers check before matching.
 */
package kd.bd.mpdm.business.lotmain;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产工单匹配批号主档
 * <p>
 * A lot main file record (bd_lot) names a lot (number) of a material (material, the material
 * master). With the lot main file in use, an order entry's lot number (batchno) is matched to the
 * record of its number and material, held in the entry's lot field.
 */
public class MftOrderSelectLotMain {

    private static final String LOT_ENTITY = "bd_lot";

    private MftOrderSelectLotMain() {
    }

    /** 是否启用批号主档：the manufacturing parameter lot_useLotMainFile. */
    public static boolean isUseLotMainFile() {
        // The parameter is read with "false" as its default, so a missing value, or any value
        // other than "true" in any case, means the lot main file is off.
        return Boolean.parseBoolean(ManuSysParameterUtil.getParamCacheVal("mmcconfig", "lot_useLotMainFile", "false"));
    }

    /**
     * 匹配批号主档：for each entry of the bills with a lot number, sets lot to the enabled lot
     * record of that number and the entry's material master (or of that number with no material
     * given); an entry whose number has no record, or that has no number, gets no lot.
     */
    public static void matchBillLotId(DynamicObject[] bills, String operateKey, String entryKey) {
        // Blank numbers are left out here, so an order made only of such entries causes no query.
        Set<String> lotNumbers = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                if (StringUtils.isNotBlank(entry.getString("batchno"))) {
                    lotNumbers.add(entry.getString("batchno"));
                }
            }
        }
        Map<String, DynamicObject> lots = new HashMap<>(16);
        if (!lotNumbers.isEmpty()) {
            // Lots of every material that carry these numbers are loaded, not only lots of the
            // orders' materials; only enabled lots count.
            QFilter filter = new QFilter("number", "in", lotNumbers).and(new QFilter("enable", "=", Boolean.TRUE));
            for (DynamicObject lot : BusinessDataServiceHelper.load(LOT_ENTITY, "id,number,material", filter.toArray())) {
                // For example, lot number L1 of material 100 is stored under "L1#100". When two
                // enabled lots share both number and material, the one loaded later replaces the
                // earlier one.
                lots.put(lot.getString("number") + "#" + MpdmDyObjUtils.getDyObjId(lot.get("material")), lot);
            }
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                String lotNumber = entry.getString("batchno");
                if (StringUtils.isBlank(lotNumber)) {
                    // A blank number clears the lot so that an earlier link does not stay on the
                    // entry.
                    entry.set("lot", null);
                    continue;
                }
                DynamicObject lot = lots.get(lotNumber + "#" + materialMasterId(entry));
                if (lot == null) {
                    // The fallback only finds lots whose material id comes out as 0, that is, lots
                    // stored under "number#0".
                    lot = lots.get(lotNumber + "#0");
                }
                entry.set("lot", lot);
            }
        }
    }

    /** The material master of an entry: materielmasterid, else the material's masterid, else the material. */
    private static Long materialMasterId(DynamicObject entry) {
        // materielmasterid wins; otherwise the material's masterid is used, and only a material
        // without one stands for itself.
        Long masterId = MpdmDyObjUtils.getDyObjId(entry.get("materielmasterid"));
        if (MpdmDyObjUtils.isNotEmptyId(masterId)) {
            return masterId;
        }
        DynamicObject material = entry.getDynamicObject("material");
        if (material != null && material.get("masterid") != null) {
            return MpdmDyObjUtils.getDyObjId(material.get("masterid"));
        }
        return MpdmDyObjUtils.getDyObjId(material);
    }
}
