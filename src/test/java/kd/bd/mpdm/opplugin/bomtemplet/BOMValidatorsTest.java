/*
 * Runs BOMSaveValidator and BOMAuxpropertyValidator through a save operation on BOMs already in
 * the Store, and checks the messages they report. setUp resets Host and stores three fixtures: one
 * organisation named 总厂, one BOM type with purpose A, and material MAT-A, which uses auxiliary
 * properties. bom() builds each BOM from these with one component row and stores it. save() passes
 * only the keys to the operation.
 */
package kd.bd.mpdm.opplugin.bomtemplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class BOMValidatorsTest {
    /**
     * Shared fixtures, rebuilt by setUp before every test.
     */
    private DynamicObject org;
    private DynamicObject type;
    private DynamicObject auxMaterial;

    @BeforeEach
    void setUp() {
        Host.reset();
        org = base("bos_org", "ORG");
        // base has already saved org, so it is saved again for the stored record to carry the name
        // that the uniqueness message quotes.
        org.set("name", "总厂");
        Store.save(org);
        type = base("pdm_bomtype", "STD");
        type.set("purpose", "A");
        Store.save(type);
        auxMaterial = base("bd_material", "MAT-A");
        auxMaterial.set("isuseauxpty", true);
        Store.save(auxMaterial);
    }

    /**
     * Stores a new object with only a number set, so it can be referenced at once.
     */
    private static DynamicObject base(String entity, String number) {
        DynamicObject o = Store.newObject(entity);
        o.set("number", number);
        Store.save(o);
        return o;
    }

    private DynamicObject bom(String entity, String number, DynamicObject material, DynamicObject aux) {
        DynamicObject bom = Store.newObject(entity);
        bom.set("number", number);
        bom.set("createorg", org);
        bom.set("material", material);
        bom.set("type", type);
        bom.set("auxproperty", aux);
        // Every BOM gets one component row whose material is a fresh one numbered C, without
        // auxiliary properties. A row added later is therefore row 2.
        bom.getDynamicObjectCollection("entry").addNew().set("entrymaterial", base("bd_material", "C"));
        Store.save(bom);
        return bom;
    }

    /**
     * The BOMs must already be stored, as bom() does, because only their keys reach the operation.
     */
    private static List<IOperateInfo> save(String entity, Class<?> validator, DynamicObject... boms) {
        Host.register(entity, "save", validator);
        Object[] ids = new Object[boms.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = boms[i].getPkValue();
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", entity, ids, OperateOption.create());
        return result.getAllErrorOrValidateInfo();
    }

    @Test
    void aBomRepeatingAnotherGetsTheUniquenessMessageAndAUniqueOnePasses() {
        DynamicObject red = base("bd_auxproperty", "RED");
        // B-1 is stored but not saved again in the run. B-2 repeats its org, material, type and
        // auxiliary property, and B-3 differs only in its auxiliary property.
        bom("pdm_mftbom", "B-1", auxMaterial, red);
        DynamicObject copy = bom("pdm_mftbom", "B-2", auxMaterial, red);
        DynamicObject otherAux = bom("pdm_mftbom", "B-3", auxMaterial, base("bd_auxproperty", "BLUE"));

        List<IOperateInfo> errors = save("pdm_mftbom", BOMSaveValidator.class, copy, otherAux);

        assertEquals(1, errors.size());
        // The single message belongs to B-2. This shows that B-3 passes and that B-1 is found as a
        // stored record.
        assertEquals(copy.getPkValue(), errors.get(0).getPkValue());
        assertTrue(errors.get(0).getMessage().contains("在使用组织“总厂”下存在"));
        assertTrue(errors.get(0).getMessage().endsWith("相同的BOM数据“B-1(总厂)”，请至少修改一项。"));
    }

    @Test
    void anEcoBomIsCheckedOnlyWhenItIsAnInitialVersion() {
        DynamicObject red = base("bd_auxproperty", "RED");
        bom("pdm_ecobom", "E-1", auxMaterial, red);
        DynamicObject later = bom("pdm_ecobom", "E-2", auxMaterial, red);
        // With no change entry yet, E-2 is not treated as an initial version and passes, although
        // it repeats E-1.
        assertTrue(save("pdm_ecobom", BOMSaveValidator.class, later).isEmpty());

        // A change-entry row with version control D under E-2's key makes the same save treat E-2
        // as an initial version.
        DB.execute(DBRoute.basedata, "insert into t_pdm_bomecopentry (fentryid, fecobomid, fentryversioncontrol) values (?, ?, 'D')",
                new Object[]{1L, later.getPkValue()});
        List<IOperateInfo> errors = save("pdm_ecobom", BOMSaveValidator.class, later);
        assertTrue(errors.get(0).getMessage().startsWith("工程变更单为初始版本时,在使用组织"));
    }

    @Test
    void aMissingRequiredAuxiliaryPropertyIsReportedOnTheHeaderOrOnTheComponentRow() {
        DynamicObject noAux = bom("pdm_mftbom", "B-1", auxMaterial, null);
        DynamicObject plain = base("bd_material", "MAT-P");
        // MAT-P has no auxiliary property flag, so the header of B-2 needs none. Its second row,
        // added below, uses MAT-A with no auxiliary property.
        DynamicObject rowNoAux = bom("pdm_mftbom", "B-2", plain, null);
        rowNoAux.getDynamicObjectCollection("entry").addNew().set("entrymaterial", auxMaterial);
        Store.save(rowNoAux);

        List<IOperateInfo> errors = save("pdm_mftbom", BOMAuxpropertyValidator.class, noAux, rowNoAux);

        // Messages come in bill order: B-1's header first, then B-2's second row. The first row,
        // with material C, raises nothing, and row numbers are one-based.
        assertEquals("产品编码“MAT-A”启用了辅助属性，请填写“辅助属性”。", errors.get(0).getMessage());
        assertEquals("组件分录第2行,组件编码“MAT-A”启用了辅助属性，请填写“辅助属性”。", errors.get(1).getMessage());
    }
}
