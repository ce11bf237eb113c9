/*
 * Checks that submitting a feature category rewrites the feature rows of the configuration schemes
 * that use it. It also rewrites the product configurations that point at those schemes. setUp
 * saves three features and a category that lists red then green. configured saves a bill whose one
 * featureinfo row names the category, with one sub-row per feature, and features reads that row
 * back as id pairs. A scheme held under a data mutex is skipped.
 */
package kd.bd.mpdm.opplugin.proConfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class FeatureUpdateConfigOpTest {
    private DynamicObject red;
    private DynamicObject blue;
    private DynamicObject green;
    private DynamicObject color;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.register("pdm_featuretype", "submit", FeatureUpdateConfigOp.class);
        red = feature();
        blue = feature();
        green = feature();
        color = Store.newObject("pdm_featuretype");
        color.getDynamicObjectCollection("entryentity").addNew().set("featurenum", red);
        color.getDynamicObjectCollection("entryentity").addNew().set("featurenum", green);
        Store.save(color);
    }

    private static DynamicObject feature() {
        DynamicObject f = Store.newObject("pdm_feature");
        Store.save(f);
        return f;
    }

    /**
     * Each sub-row carries the feature both as a reference and as its id string. After a rebuild,
     * both halves of each pair read by features should equal the feature's primary key.
     */
    private DynamicObject configured(String entity, DynamicObject scheme, DynamicObject... features) {
        DynamicObject bill = Store.newObject(entity);
        // Schemes are saved with no scheme reference. Products are given the scheme they were
        // configured from, which links them to that scheme.
        if (scheme != null) {
            bill.set("proconfigscheme", scheme);
        }
        DynamicObject row = bill.getDynamicObjectCollection("featureinfo").addNew();
        row.set("featuretype", color);
        for (DynamicObject f : features) {
            DynamicObject sub = row.getDynamicObjectCollection("subentryentity").addNew();
            sub.set("featureid", f);
            sub.set("featurenumberid", f.getString("id"));
        }
        Store.save(bill);
        return bill;
    }

    /**
     * Only the first featureinfo row is read, the one configured writes. Each entry reads as
     * "reference id/number id"; for a rebuilt red row both halves are red's key.
     */
    private static List<Object> features(String entity, Object id) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject sub : Store.load(entity, id).getDynamicObjectCollection("featureinfo").get(0)
                .getDynamicObjectCollection("subentryentity")) {
            ids.add(sub.getLong("featureid_id") + "/" + sub.getString("featurenumberid"));
        }
        return ids;
    }

    /**
     * The scheme starts with red and blue and the product with blue only. Both end with exactly
     * the category's list, red then green: blue is dropped, green is added and the category order
     * is kept.
     */
    @Test
    void updatingACategoryRebuildsTheFeatureRowsOfItsSchemesAndTheirProducts() {
        DynamicObject scheme = configured("pdm_proconfigscheme", null, red, blue);
        DynamicObject product = configured("pdm_productconfigure", scheme, blue);

        OperationServiceHelper.executeOperate("submit", "pdm_featuretype", new Object[]{color.getPkValue()}, OperateOption.create());

        List<Object> expected = List.of(red.getPkValue() + "/" + red.getPkValue(), green.getPkValue() + "/" + green.getPkValue());
        assertEquals(expected, features("pdm_proconfigscheme", scheme.getPkValue()));
        assertEquals(expected, features("pdm_productconfigure", product.getPkValue()));
    }

    /**
     * With the scheme locked, the submit leaves its sub-rows as saved, blue included, even though
     * blue is not in the category.
     */
    @Test
    void aLockedSchemeIsLeftAsItIs() {
        DynamicObject scheme = configured("pdm_proconfigscheme", null, blue);
        DataMutex.lock("pdm_proconfigscheme", scheme.getString("id"));

        OperationServiceHelper.executeOperate("submit", "pdm_featuretype", new Object[]{color.getPkValue()}, OperateOption.create());

        assertEquals(List.of(blue.getPkValue() + "/" + blue.getPkValue()), features("pdm_proconfigscheme", scheme.getPkValue()));
    }
}
