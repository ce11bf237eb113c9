/*
 * Flattens an offset scheme record into one JSON string. The head fields are copied under their
 * own keys, and each usable condition row becomes an entry in a "matches" array. The private value
 * helper normalises every read, so references become their primary keys and blanks become null.
 * The class keeps no state.
 */
package kd.bd.mpdm.business.pmroffset;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 冲减配置方案解析：把方案上的业务单据、冲减单据、字段映射和匹配条件整理成冲减服务读取的配置 JSON。
 */
public class PMROffSetSchemeResolver {

    /** 方案头上的字段（业务单据 biz*，冲减单据 os*），按配置 JSON 的键输出。 */
    private static final String[] HEAD_FIELDS = {"bizentity", "bizexeqtyfield", "bizrequiretypefield", "bizorder",
            "osentity", "osorder", "ospassqtyfield", "osquareqfield", "osrequiretypefield", "oswbsfield",
            "osbdprojectfield"};

    private PMROffSetSchemeResolver() {
    }

    /**
     * 解析一个冲减方案。未设置业务单据或冲减单据的方案无法冲减，返回 null。
     */
    public static String buildConfigJson(DynamicObject scheme) {
        String bizEntity = value(scheme, "bizentity");
        String osEntity = value(scheme, "osentity");
        // Only these two fields are required. Any other head field may be missing and is still
        // written, as null.
        if (bizEntity == null || osEntity == null) {
            return null;
        }
        // The LinkedHashMap backing keeps the output keys in HEAD_FIELDS order followed by
        // "matches", so the same scheme always gives the same text.
        JSONObject config = new JSONObject(new LinkedHashMap<>());
        for (String field : HEAD_FIELDS) {
            // Fastjson leaves null values out by default, so unset optional fields are missing
            // from the JSON rather than written as null.
            config.put(field, value(scheme, field));
        }
        JSONArray matches = new JSONArray();
        DynamicObjectCollection rows = scheme.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            String bizKey = value(row, "bizentitykey");
            String osKey = value(row, "osentitykey");
            // A row without both keys can't pair a business field with an offset field, so it is
            // skipped rather than failing the scheme.
            if (bizKey == null || osKey == null) {
                continue;
            }
            Map<String, Object> match = new LinkedHashMap<>();
            match.put("bizentitykey", bizKey);
            match.put("osentitykey", osKey);
            String symbol = value(row, "comparesymbol");
            // A missing comparison symbol defaults to equality.
            match.put("comparesymbol", symbol == null ? "=" : symbol);
            matches.add(match);
        }
        config.put("matches", matches);
        return JSON.toJSONString(config);
    }

    /** 字段值：引用取其编码（实体或字段的 id），空串视为未设置。 */
    private static String value(DynamicObject obj, String field) {
        Object v = obj.get(field);
        if (v instanceof DynamicObject) {
            // A referenced entity or field is stored by its primary key value, not by the whole
            // object.
            v = ((DynamicObject) v).getPkValue();
        }
        // Whitespace-only text counts as unset, so callers only ever check for null.
        if (v == null || v.toString().trim().isEmpty()) {
            return null;
        }
        return v.toString();
    }
}
