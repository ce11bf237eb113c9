/*
 * Tests the serial-number checks and the number hand-over that run when process reports are
 * submitted. report() stores a report with one row plus a relation record listing its serial
 * numbers, and order() stores the manufacturing order those rows point to. snMainFile() writes
 * serial master rows straight into t_bd_snmainfile, and snConfig() stores the serial-number
 * configuration the crack validator reads. submit() registers the job under test for submit, runs
 * it on the given report ids and folds the outcome into one message per id. Each test starts from
 * Host.reset().
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import static kd.bd.mpdm.opplugin.Jobs.bill;
import static kd.bd.mpdm.opplugin.Jobs.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.opplugin.manufacturemodel.validator.SNProcessReportValidator;
import kd.bd.mpdm.opplugin.manufacturemodel.validator.SNStatusValidator;
import kd.bd.mpdm.opplugin.manufacturemodel.validator.SNVadidatorCrack;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Db;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class SerialNumberJobsTest {
    private static final String REPORT = "sfc_processreportbill";

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** A report with one entry of order (orderId, orderEntryId) at operation 1/oprno, and its serial numbers. */
    private static long report(long id, long orderId, String oprno, String relEntity, String... sns) {
        DynamicObject bill = Store.newObject(REPORT);
        bill.set("id", id);
        bill.set("billno", "PR-" + id);
        bill.set("billstatus", "A");
        bill.set("org", 10L);
        bill.set("ischargeoff", false);
        DynamicObject e = bill.getDynamicObjectCollection("sumentry").addNew();
        // The entry id is id x 10 and the order entry id is orderId x 10, so report 1 of order 30
        // has entry 10 pointing at order row 300. The entry's baseqty equals the count of numbers
        // passed.
        e.set("id", id * 10);
        e.set("seq", 1);
        e.set("material", Store.stored("bd_materialinventoryinfo", 501L));
        e.set("baseqty", sns.length);
        e.set("processseq", "1");
        e.set("oprno", oprno);
        e.set("ischargeoffed", false);
        e.set("manufactureid", String.valueOf(orderId));
        e.set("manufactureentryid", bill("pom_mftorder_entry", "id", orderId * 10));
        e.set("qualifyqty", 1);
        Store.save(bill);
        // The relation record ties the numbers to the report's single entry through bill type,
        // bill id, entry key and entry id. relEntity chooses which relation entity holds them.
        DynamicObject rel = Store.newObject(relEntity);
        rel.set("billtype", REPORT);
        rel.set("billid", id);
        rel.set("entrykey", "sumentry");
        rel.set("entryid", id * 10);
        for (String sn : sns) {
            // A number written as "SN1:A" is stored as SN1 with inspect type A; a plain "SN1"
            // leaves the inspect type null.
            String[] w = sn.split(":");
            DynamicObject row = rel.getDynamicObjectCollection("entryentity").addNew();
            row.set("snnumber", w[0]);
            row.set("inspecttype", w.length > 1 ? w[1] : null);
        }
        Store.save(rel);
        return id;
    }

    /**
     * Stores an order with one row, id x 10, of the given baseqty, matching the row id that
     * report() links to.
     */
    private static void order(long id, int baseqty) {
        DynamicObject o = Store.newObject("pom_mftorder");
        o.set("id", id);
        DynamicObject e = o.getDynamicObjectCollection("treeentryentity").addNew();
        e.set("id", id * 10);
        e.set("baseqty", baseqty);
        Store.save(o);
    }

    /**
     * Inserts a status-B serial master row for material 601 in org 10. The occupy arguments name
     * the bill, entry and bill type holding the number; the tests pass 0, 0 and a blank type for a
     * free number.
     */
    private static void snMainFile(long fid, String number, long occupyBillId, long occupyEntryId, String occupyType) {
        Db.execute("insert into t_bd_snmainfile (fid, fnumber, fmasterfiletypeid, fmaterialid, finvorgid, fsnstatus,"
                + " foccupybillid, foccupybillentryid, foccupybilltype) values (?, ?, 1, 601, 10, 'B', ?, ?, ?)",
                new Object[]{fid, number, occupyBillId, occupyEntryId, occupyType});
    }

    /**
     * Enables serial numbers on material 501 (master 601). It ties the report's sumentry rows to a
     * configuration that reads material and quantity from sumentry.material and sumentry.baseqty.
     * The submit row carries a comma-wrapped service list, and the master file's invorg is taken
     * from the report's org.
     */
    private static DynamicObject snConfig() {
        ref("bd_materialinventoryinfo", "id", 501L, "masterid", 601L, "enableserial", true);
        ref("bd_sndimension", "id", 1L, "number", "SNUMBER", "sncheckrange", ",2,", "enable", true);
        DynamicObject entity = ref("bos_entityobject", "id", REPORT, "number", REPORT);
        DynamicObject cfg = ref("sbs_snbillconfig", "srcbillobj", entity, "enable", true,
                "masterfiletype", bill("bd_snmasterfiletype", "id", 1L), "srcbillentry", "sumentry",
                "materialcol", "sumentry.material", "snbaseqtycol", "sumentry.baseqty");
        DynamicObject op = cfg.getDynamicObjectCollection("operateentry").addNew();
        op.set("operate", "submit");
        op.set("snservices", ",1,");
        DynamicObject col = cfg.getDynamicObjectCollection("snmainfentry").addNew();
        col.set("snmainfcol", "invorg");
        col.set("snmainfsrcbillcol", "org");
        Store.save(cfg);
        return cfg;
    }

    /**
     * Several errors for one report are joined with "|". Any id in the success list is then
     * overwritten with "ok", so each test reads exactly one string per id.
     */
    private static Map<Object, String> submit(Class<?> job, Object... ids) {
        Host.register(REPORT, "submit", job);
        OperationResult result = OperationServiceHelper.executeOperate("submit", REPORT, ids, OperateOption.create());
        Map<Object, String> messages = new HashMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        for (Object pk : result.getSuccessPkIds()) {
            messages.put(pk, "ok");
        }
        return messages;
    }

    @Test
    void crackValidatorPassesFreeOwnOrderAndSourceNumbersAndRejectsOccupiedAndRepeatedOnes() {
        snConfig();
        report(1, 30, "10", "sbs_billsnrelation", "SN1", "SN2");
        report(2, 30, "20", "sbs_billsnrelation", "SN3");
        // SN4 is entered twice on one row, which the validator reports as a repeat.
        report(3, 31, "10", "sbs_billsnrelation", "SN4", "SN4");
        report(4, 32, "10", "sbs_billsnrelation", "SN5");
        // SN1 is free and SN2 is held by row 300 of order 30, which is report 1's own order row,
        // so report 1 passes.
        snMainFile(1, "SN1", 0, 0, " ");
        snMainFile(2, "SN2", 30, 300, "pom_mftorder");
        // SN3 is held by row 990 of an im_purinbill with no link to report 2, so report 2 is
        // rejected.
        snMainFile(3, "SN3", 99, 990, "im_purinbill");
        snMainFile(4, "SN4", 0, 0, " ");
        snMainFile(5, "SN5", 98, 980, "im_purinbill");
        // SN5's occupant is the row report 4 was converted from.
        ref("botp_bfrowlink", "sbillentity", "im_purinbill", "sbillid", 98L, "sentryid", 980L,
                "tbillentity", REPORT, "tentrykey", "sumentry", "tbillid", 4L, "tentryid", 40L);

        Map<Object, String> messages = submit(SNVadidatorCrack.class, 1L, 2L, 3L, 4L);

        assertEquals("ok", messages.get(1L));
        assertEquals("sumentry第1行引用了已被其他单据引用的序列号：SN3-在库。", messages.get(2L));
        assertEquals("sumentry第1行序列号“SN4”重复。", messages.get(3L));
        assertEquals("ok", messages.get(4L));
    }

    @Test
    void crackValidatorChecksNothingWhenTheOperateHasNoServices() {
        DynamicObject cfg = snConfig();
        // An empty service list on the submit row switches the check off, so even a repeated SN1
        // passes.
        cfg.getDynamicObjectCollection("operateentry").get(0).set("snservices", "");
        Store.save(cfg);
        report(1, 30, "10", "sbs_billsnrelation", "SN1", "SN1");

        assertEquals("ok", submit(SNVadidatorCrack.class, 1L).get(1L));
    }

    @Test
    void statusValidatorComparesEachStatusQuantityWithTheNumbersInThatStatus() {
        // Maps qualifyqty to status A: the count of numbers in A must equal the row's qualifyqty,
        // which report() sets to 1.
        DynamicObject entity = ref("bos_entityobject", "id", REPORT, "number", REPORT);
        DynamicObject map = ref("mpdm_snsta_map", "bizentity", entity);
        DynamicObject row = map.getDynamicObjectCollection("billtypeentry").addNew();
        row.set("fieldvalue", "qualifyqty");
        row.set("snstavalue", "A");
        Store.save(map);
        ref("bd_materialinventoryinfo", "id", 501L);
        // Report 1 has one number in A and one in C, matching qualifyqty 1. Report 2 has two in A
        // against 1, so it fails.
        report(1, 30, "10", "sbs_billsnrelation_mmc", "SN1:A", "SN2:C");
        report(2, 30, "10", "sbs_billsnrelation_mmc", "SN3:A", "SN4:A");

        Map<Object, String> messages = submit(SNStatusValidator.class, 1L, 2L);

        assertEquals("ok", messages.get(1L));
        assertEquals("汇报信息行“1”，录入了序列号状态，但是存在相应状态的序列号数量和分录行对应状态数量不匹配。", messages.get(2L));
    }

    @Test
    void processReportValidatorWantsEveryOperationWithinTheFullOneAndNoRepeats() {
        ref("bd_materialinventoryinfo", "id", 501L);
        // Orders 30 and 31 need 2 numbers and order 32 needs 1. Report 1's SN1 and SN2 at
        // operation 10 fill order 30, so every other operation of that order may use only those
        // two.
        order(30, 2);
        order(31, 2);
        order(32, 1);
        report(1, 30, "10", "sbs_billsnrelation", "SN1", "SN2");
        report(2, 30, "20", "sbs_billsnrelation", "SN9");
        report(3, 31, "10", "sbs_billsnrelation", "SN4", "SN4");
        report(4, 32, "10", "sbs_billsnrelation", "SN7");

        // Report 1 is not submitted; it only supplies the full operation 10 that report 2's SN9 is
        // checked against. Report 3 fills order 31 but repeats SN4, and report 4's single SN7
        // fills order 32.
        Map<Object, String> messages = submit(SNProcessReportValidator.class, 2L, 3L, 4L);

        assertEquals("工序序列“1”工序号“20”的序列号应与工序序列“1”工序号“10”的序列号保持一致。", messages.get(2L));
        assertEquals("工序序列“1”工序号“10”的汇报单，存在重复的序列号。", messages.get(3L));
        assertEquals("ok", messages.get(4L));
    }

    @Test
    void processReportValidatorNamesEachOperationOutsideTheFullOne() {
        ref("bd_materialinventoryinfo", "id", 501L);
        order(30, 2);
        report(1, 30, "10", "sbs_billsnrelation", "SN1", "SN2");
        report(2, 30, "20", "sbs_billsnrelation", "SN8");
        // Operations 20 and 30 of order 30 both use numbers outside SN1 and SN2, and the message
        // names each of them.
        report(3, 30, "30", "sbs_billsnrelation", "SN9");

        String message = submit(SNProcessReportValidator.class, 2L).get(2L);

        assertTrue(message.contains("工序序列“1”工序号“20”的序列号应与工序序列“1”工序号“10”") && message.contains("工序号“30”"), message);
    }

    @Test
    void processReportValidatorPassesAReportWhoseOrderIsGone() {
        ref("bd_materialinventoryinfo", "id", 501L);
        // Order 33 is never stored, so there is no quantity to compare with and the report passes.
        report(1, 33, "10", "sbs_billsnrelation", "SN1");

        assertEquals("ok", submit(SNProcessReportValidator.class, 1L).get(1L));
    }

    @Test
    void crackOpMovesTheReportsNumbersOntoTheOrderAndDropsTheirRepeatedRows() {
        ref("bd_materialinventoryinfo", "id", 501L);
        order(30, 2);
        report(1, 30, "10", "sbs_billsnrelation", "SN1", "SN2");
        // Rows 1 and 2 both hold SN1 for report 1's entry 10 and row 3 holds SN2. Row 4 has the
        // same bill and entry ids but type im_purinbill.
        snMainFile(1, "SN1", 1, 10, REPORT);
        snMainFile(2, "SN1", 1, 10, REPORT);
        snMainFile(3, "SN2", 1, 10, REPORT);
        snMainFile(4, "SN9", 1, 10, "im_purinbill");

        assertEquals("ok", submit(SNHandleCrackOp.class, 1L).get(1L));

        List<String> rows = new ArrayList<>();
        for (Row r : Db.query("select fid, foccupybillid, foccupybillentryid, foccupybilltype from t_bd_snmainfile order by fid", null)) {
            rows.add(r.getLong("fid") + ":" + r.getLong("foccupybillid") + "/" + r.getLong("foccupybillentryid") + " "
                    + r.getString("foccupybilltype"));
        }
        // The report's numbers now belong to row 300 of order 30 and the duplicate row 2 is gone.
        // Row 4 is untouched because its occupying type is not the report.
        assertEquals(List.of("1:30/300 pom_mftorder", "3:30/300 pom_mftorder", "4:1/10 im_purinbill"), rows);
        // Submit also moves the report's billstatus from A to B.
        assertTrue(Store.stored(REPORT, 1L).getString("billstatus").equals("B"));
    }
}
