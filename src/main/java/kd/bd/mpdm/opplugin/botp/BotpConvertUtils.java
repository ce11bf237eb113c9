/*
 * Copies field values from an entry produced by a conversion onto an existing entry, and supplies
 * the set of stock fields that such copies leave alone; addList keeps a list of targets free of
 * repeats by reference.
 */
package kd.bd.mpdm.opplugin.botp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 转换插件的公共处理：把转换生成的分录值更新到已有单据的分录上
 */
public class BotpConvertUtils {

    /** 组件清单转换时不更新的字段：领料执行数量及来源信息，由领料业务维护 */
    private static final String[] STOCK_NO_UPDATE_FIELDS = {"actissueqty", "rejectedqty", "feedingqty", "scrapqty", "useqty",
            "wipqty", "outqty", "srcbillentity", "srcbillnumber"};

    private BotpConvertUtils() {
    }

    /**
     * 对象不在列表中时加入（按对象本身比较）
     */
    public static void addList(List<DynamicObject> list, DynamicObject obj) {
        for (DynamicObject exist : list) {
            // Identity is compared, not equals, so two distinct objects with equal content are
            // both kept.
            if (exist == obj) {
                return;
            }
        }
        list.add(obj);
    }

    /**
     * 把转换生成的分录的值更新到目标分录：不更新的字段、分录集合除外；数量字段只在转换值不为空时更新
     */
    public static void convertEntry(DynamicObject srcEntry, DynamicObject tgtEntry, Set<String> noUpdateFields,
                                    Set<String> updateQtyFields) {
        for (IDataEntityProperty property : srcEntry.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = srcEntry.get(name);
            // Nested collections are never copied, and a field named in updateQtyFields whose
            // source value is null is skipped, so the target keeps its own value.
            if (noUpdateFields.contains(name) || value instanceof DynamicObjectCollection
                    || updateQtyFields.contains(name) && value == null) {
                continue;
            }
            tgtEntry.set(name, value);
        }
    }

    /**
     * 实体配置的转换时不更新的字段（可修改的新集合）
     */
    public static Set<String> getConfigNoUpdateFieldSet(String entityName) {
        // A new HashSet is built on each call, so callers can add or remove fields without
        // touching the shared array.
        return new HashSet<>(Arrays.asList(STOCK_NO_UPDATE_FIELDS));
    }
}
