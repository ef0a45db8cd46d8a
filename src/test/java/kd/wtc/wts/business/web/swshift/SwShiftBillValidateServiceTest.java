/*
 * Exercises the roster-swap bill validation service against seeded rows. Each test builds bills
 * from the GOOD entry plus per-entry overrides and loads them through HRBaseServiceHelper into a
 * SwShiftBillContext. It then runs a chosen list of SwShiftValidateEnum rules and compares the
 * messages, first as a compact "code@seq" string and then by their texts. Bill ids are handed out
 * from 100 in creation order, and JUnit makes a new instance for each test, so every test's first
 * bill is 100. System properties switch some checks on and are cleared after each test.
 */
package kd.wtc.wts.business.web.swshift;

import static kd.wtc.wts.business.web.swshift.SwShiftBillValidateService.SwShiftValidateEnum.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Seed;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.validate.ErrorLevel;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wts.business.web.swshift.SwShiftBillValidateService.SwShiftValidateEnum;
import kd.wtc.wts.business.web.swshift.model.SwShiftBillContext;
import kd.wtc.wts.business.web.swshift.model.SwValidateMsgVo;

class SwShiftBillValidateServiceTest {
    /** Alice (file 10) gives her night shift day 2030-06-10 for Bob's (file 20) day 2030-06-12. */
    private static final String GOOD = "swtype=3 fromrostertype=0 fromattfilebo=10 swdate=2030-06-10 toattfilebo=20"
            + " todate=2030-06-12 swapscope=AB beforeshift=500 beforedatetype=1 toshift=501 todatetype=2"
            + " aftershift=501 afterdatetype=2 reason=r";
    /** A roster modification: no target side. */
    private static final String MOD = "swtype=1 toattfilebo= todate= toshift= todatetype= swapscope= ";
    /**
     * Tests set these by index (0 freeze check, 1 swap in locked rosters, 2 shift-group rights, 3
     * strict bill rights), so reordering the array changes which switch a test turns on.
     */
    private static final String[] PROPS = {"kd.wtc.wts.roster.enableFrozen", "kd.wtc.wts.roster.allowSwInLock",
            "kd.wtc.wts.roster.shiftGroupAuth", "wtbs.billauthcheckstrict"};
    private final SwShiftBillValidateService service = SwShiftBillValidateService.getInstance();
    /**
     * The next bill id; bill() takes it and then increments it, so a test that builds three bills
     * gets 100, 101 and 102.
     */
    private long billId = 100L;

    @BeforeEach
    void setUp() {
        DB.reset();
        Seed.load("seed/swshift.txt");
    }

    @AfterEach
    void tearDown() {
        // System properties live for the whole JVM, so without this a switch turned on by one test
        // would also apply to the tests that run after it.
        Stream.of(PROPS).forEach(System::clearProperty);
    }

    /** Saves a bill whose entries are GOOD with the overrides ("key=" drops a field); returns its id. */
    private long bill(String... entries) {
        long id = billId++;
        // The bill header is written first with status A, and the entries point back to it through
        // parentid.
        Seed.row("wts_swshiftbill id=" + id + " billstatus=A");
        // Each vararg becomes one entry with seq i + 1, so seqs start at 1, which matches the
        // "@1", "@2" suffixes the assertions expect.
        for (int i = 0; i < entries.length; i++) {
            // A LinkedHashMap keeps GOOD's field order, and a later pair with the same key
            // replaces the earlier one, so overrides win. For example, appending MOD sets swtype
            // to 1 in place of 3.
            Map<String, String> fields = new LinkedHashMap<>();
            // trim() handles the empty override "" and MOD's trailing space, so the split yields
            // no empty token. An empty override therefore produces a plain GOOD entry.
            for (String item : (GOOD + " " + entries[i]).trim().split("\\s+")) {
                // The limit of 2 keeps any later "=" inside the value, and it gives an empty
                // second part for "key=". Every token must contain "=", otherwise pair[1] throws.
                String[] pair = item.split("=", 2);
                // An empty value deletes the field, so the saved entry has no such column at all
                // rather than an empty string. Removing a key that is already absent does nothing.
                if (pair[1].isEmpty()) {
                    fields.remove(pair[0]);
                } else {
                    fields.put(pair[0], pair[1]);
                }
            }
            Seed.row("wts_swshiftbillentry parentid=" + id + " seq=" + (i + 1) + " " + fields.entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(" ")));
        }
        return id;
    }

    private static SwShiftBillContext ctx(Long... billIds) {
        return new SwShiftBillContext(Arrays.asList(
                new HRBaseServiceHelper("wts_swshiftbill").loadDynamicObjectArray(billIds)));
    }

    /**
     * Passes false as the third argument. The interrupt test shows that true stops at the first
     * failing rule, so with false every listed rule reports.
     */
    private List<SwValidateMsgVo> run(SwShiftBillContext ctx, SwShiftValidateEnum... rules) {
        return service.validate(ctx, Arrays.asList(rules), false);
    }

    /** Each message as code@seq (bill-level: code@bill id). */
    private static String codes(List<SwValidateMsgVo> msgs) {
        // An entry seq of 0 marks a bill-level message, which is written with the bill id, for
        // example "10@bill101" for a bill that has no entries.
        return msgs.stream().map(m -> m.getValidateType() + "@" + (m.getEntrySeq() == 0 ? "bill" + m.getBillId()
                : m.getEntrySeq())).collect(Collectors.joining(" "));
    }

    private static String texts(List<SwValidateMsgVo> msgs) {
        return msgs.stream().map(SwValidateMsgVo::getFailMsg).collect(Collectors.joining(" | "));
    }

    /**
     * The date is taken relative to today, so the submit-time limits hold their meaning whatever
     * day the test runs.
     */
    private static String day(int days) {
        return LocalDate.now().plusDays(days).toString();
    }

    @Test
    void validatesBillsWithEveryCommonRule() {
        // Bill 100 is plain GOOD and draws no message. Bill 101 is a modification on 2030-06-13, a
        // day with no roster, so the only message is code 70 on its first entry.
        SwShiftBillContext ctx = ctx(bill(""), bill(MOD + "swdate=2030-06-13 beforeshift=0 beforedatetype=0"));
        List<SwValidateMsgVo> msgs = service.validate(ctx, SwShiftBillValidateService.COMMON_VALIDATE_ENUM, false);
        assertEquals("70@1", codes(msgs));
        assertEquals(101L, msgs.get(0).getBillId());
        assertEquals("Alice在2030-06-13无排班信息。", msgs.get(0).getFailMsg());
        // The context keeps the list of messages the call returned.
        assertEquals(msgs, ctx.getSwValidateMsgVos());
        // An empty context yields no messages even when interrupting is on.
        assertTrue(service.validate(new SwShiftBillContext(Collections.emptyList()),
                SwShiftBillValidateService.COMMON_VALIDATE_ENUM, true).isEmpty());
    }

    @Test
    void interruptsAtTheFirstFailingRuleAndSkipsIgnoredAndRuleLessTypes() {
        // Entry 1 falls on a day with no roster (70), and entry 2 falls on a locked day (110).
        String[] entries = {MOD + "swdate=2030-06-13", MOD + "swdate=2030-06-11"};
        SwShiftBillContext ctx = ctx(bill(entries));
        List<SwShiftValidateEnum> rules = Arrays.asList(MATCH_RULE, ROSTER_DATA, ROSTER_LOCK);
        assertEquals("70@1", codes(service.validate(ctx, rules, true)));
        assertTrue(ctx.getSwValidateMsgVos().isEmpty());
        ctx = ctx(bill(entries));
        // Ignoring code 70 lets the run go on to ROSTER_LOCK, which reports entry 2. MATCH_RULE
        // adds nothing in either run.
        ctx.setIgnoreValidateTypes(Collections.singleton("70"));
        assertEquals("110@2", codes(service.validate(ctx, rules, false)));
        // With swapping allowed in locked rosters, ROSTER_LOCK alone reports nothing for the
        // 2030-06-11 entry.
        System.setProperty(PROPS[1], "true");
        assertEquals("", codes(run(ctx(bill(entries)), ROSTER_LOCK)));
    }

    @Test
    void reportsMissingDataAndWhyNoBaseSetMatches() {
        // Entry 1 drops three fields, giving three code-10 messages. Entry 3 drops the target file
        // and date under scope C, giving three. Entry 4 targets its own file 10, giving two.
        // Entries 5 to 7 use file 30 on three dates whose base sets fail in three different ways
        // (21, 20, 22).
        SwShiftBillContext ctx = ctx(bill("swdate= fromrostertype= swtype=", MOD + "aftershift=0 afterdatetype=0",
                "todate= toattfilebo= swapscope=C", "toattfilebo=10 todate=2030-06-10 toshift=0",
                "fromattfilebo=30", "fromattfilebo=30 swdate=2030-07-10", "fromattfilebo=30 swdate=2030-08-10"),
                bill());
        List<SwValidateMsgVo> msgs = run(ctx, DATA_COMPLETE, MATCH_BASESET);
        assertEquals("10@1 10@1 10@1 10@2 10@2 10@3 10@3 10@3 10@4 10@4 10@bill101 21@5 20@6 22@7", codes(msgs));
        assertEquals("请填写“调班日期”。 | 请填写“排班类型”。 | 请填写“调班类型”。",
                texts(msgs.subList(0, 3)));
        // Index 6 is the second of entry 3's three messages, and index 9 is the second of entry
        // 4's two.
        assertEquals("请填写“对调考勤档案”。", msgs.get(6).getFailMsg());
        assertEquals("与他人对调时，双方须为不同人员的考勤档案。",
                msgs.get(9).getFailMsg());
        assertEquals("Carol在2030-06-10的调班方案未设置调班规则。", msgs.get(11).getFailMsg());
    }

    @Test
    void checksTheFilesOfBothSides() {
        // The freeze check is on, so entry 3's target date 2030-06-03, which falls inside the
        // frozen range 2030-06-01 to 2030-06-05, draws 50. Entries 1 and 2 fall before and after
        // file 10's valid span and draw 40.
        System.setProperty(PROPS[0], "true");
        SwShiftBillContext ctx = ctx(bill("swdate=2023-12-31", "swdate=2031-01-05", "todate=2030-06-03"));
        List<SwValidateMsgVo> msgs = run(ctx, FROM_FILE, TO_FILE);
        assertEquals("40@1 40@2 50@3", codes(msgs));
        assertEquals("Alice的考勤档案F10在2023-12-31尚未生效。 | Alice的考勤档案F10在2031-01-05已停止考勤。"
                + " | 考勤档案在2030-06-01至2030-06-05期间已冻结。", texts(msgs));
        // Strict bill rights are on, and current user 2 gets a permission row only for org 100.
        // The plain GOOD bill then fails only on its target side (50@1).
        System.setProperty(PROPS[3], "true");
        Seed.row("bos_app number=wtp appid=APPWTP");
        Seed.row("perm_userorg user=2 app=wtp entity=wtp_attfilebase permitem=47150e89000000ac org=100");
        RequestContext.get().setCurrUserId(2L);
        msgs = run(ctx(bill("")), FROM_FILE, TO_FILE);
        assertEquals("50@1", codes(msgs));
        assertEquals("您未有Bob在2030-06-12的考勤档案权限。", msgs.get(0).getFailMsg());
    }

    @Test
    void findsDaysUsedTwiceOrHeldByBillsInApproval() {
        SwShiftBillContext ctx = ctx(bill("swtype=2 swdate=2030-06-11 toattfilebo=10 todate=2030-06-11",
                MOD + "fromattfilebo=20 swdate=2030-06-14", MOD + "fromattfilebo=20 swdate=2030-06-14",
                MOD + "fromattfilebo=20 swdate=2030-06-20", MOD + "swdate=2030-06-16"));
        // A second bill (101) is built and loaded only so that its first day can be handed in as
        // belonging to another bill of the same operation. That makes entry 5 a clash.
        ctx.setOtherCurrBillDys(Arrays.asList(ctx(bill(MOD + "swdate=2030-06-16")).getBillDys().get(0)));
        List<SwValidateMsgVo> msgs = run(ctx, REPEAT_BILL);
        // Within code 60, entry 5's clash with the other bill is reported before entry 4's bill in
        // approval.
        assertEquals("60@1 60@2 60@3 60@5 60@4", codes(msgs));
        assertEquals("调班日期与对调日期不能为同一天。 | Bob的2030-06-14在调班单中重复出现。", texts(msgs.subList(0, 2)));
        assertEquals("Bob在2030-06-20已有审批中的调班单。", msgs.get(4).getFailMsg());
    }

    @Test
    void checksTheRostersOfBothSides() {
        // Entry 1 has no roster (70). Entry 2 is already planned and locked (100, 110). Entry 3 is
        // locked under roster type 1. Entry 4, on 2030-07-05, has no roster and is a plan roster
        // that may not be swapped (70, 90).
        List<SwValidateMsgVo> msgs = run(ctx(bill(MOD + "swdate=2030-06-13", MOD + "swdate=2030-06-11",
                MOD + "fromrostertype=1", MOD + "swdate=2030-07-05")),
                ROSTER_DATA, ALLOWROSTERTYPE, PLAN_ROSTER_COMPLETE, ROSTER_LOCK);
        // Messages come grouped in the order the rules were passed: all 70s, then 90, 100 and 110.
        assertEquals("70@1 70@4 90@4 100@2 110@2 110@3", codes(msgs));
        assertEquals("Alice在2030-07-05的计划排班不允许调班。 | Alice在2030-06-11已完成计划排班。"
                + " | Alice在2030-06-11的排班已锁定。", texts(msgs.subList(2, 5)));
    }

    @Test
    void checksShiftsAndDateTypes() {
        // Shift-group rights are on, which lets SHIFT_USE_RIGHT report 140 for entry 1's target
        // file 30 and for entry 2's shift 502.
        System.setProperty(PROPS[2], "true");
        List<SwValidateMsgVo> msgs = run(ctx(bill("toattfilebo=30 todate=2030-06-20", "aftershift=502",
                MOD + "swdate=2030-07-05 afterdatetype=1 aftershift=500", "swdate=2030-07-05 todate=2030-07-06",
                "beforedatetype=3", "afterdatetype=3", MOD + "swdate=2030-07-05 afterdatetype=1")),
                SAME_ADMINORG, SHIFT_EFFECTIVE, SHIFT_USE_RIGHT, ALLOW_DATETYPE_ADJ, HOLIDAY_EX, MATCH_SW_SHIFT_TYPE);
        // Within a rule, entries can come out of seq order, as with 150@4 before 150@3. Entries 5
        // and 6 set date type 3 on the from and the after side, and both draw holiday code 160.
        assertEquals("120@1 130@2 140@1 140@2 150@4 150@3 160@5 160@6 30@3 30@4 30@7", codes(msgs));
        assertEquals("Alice与Carol不属于同一行政组织。 | 班次Late在2030-06-10尚未生效。 | Carol未有班次Day的使用权限。"
                + " | Alice未有班次Late的使用权限。", texts(msgs.subList(0, 4)));
        assertEquals("不允许调整日期类型。 | 调整后的班次与日期类型均未变化。 | 2030-06-10为节假日，不可调整日期类型。"
                + " | 2030-06-12为节假日，不可调整日期类型。", texts(msgs.subList(4, 8)));
        assertEquals("Alice在2030-07-05不允许此调班类型，仅允许：“本人对调”。",
                msgs.get(8).getFailMsg());
    }

    @Test
    void requiresReasonAndAttachmentWhenTheBaseSetSays() {
        long noAttachment = bill("swdate=2030-07-05 todate=2030-07-06 reason=");
        long stored = bill("swdate=2030-07-07 todate=2030-07-08");
        long uploading = bill("swdate=2030-07-09 todate=2030-07-10");
        Seed.row("bos_attachment formid=wts_swshiftbill interid=" + stored + " attachkey=attachmentpanel name=a");
        SwShiftBillContext ctx = ctx(noAttachment, stored, uploading);
        // The "PkId" key mapped to bill 102's id as a string makes that bill count as having an
        // attachment. The expected codes show only bill 100 fails both the reason and the
        // attachment rules.
        ctx.setCurrOpAttachmentMap(Collections.singletonMap("PkId", String.valueOf(uploading)));
        assertEquals("170@1 190@bill100", codes(run(ctx, REASON_MUST, ATTACH_MUST)));
    }

    @Test
    void flagsOverlapsOtherEntriesAndWorkExperience() {
        // Entry 1 puts file 20 on 2030-06-12, which draws 180. Entry 2 then gets 210 only because
        // another entry of the same bill failed.
        List<SwValidateMsgVo> msgs = run(ctx(bill(MOD + "fromattfilebo=20 swdate=2030-06-12",
                MOD + "aftershift=500")), SHIFT_OVERLAP, OTHER_ENTRY_ERR);
        assertEquals("180@1 210@2", codes(msgs));
        assertEquals("单据的其他分录校验未通过。", msgs.get(1).getFailMsg());

        long id = bill("fromattfilebo=30 todate=2030-06-16", "swdate=2030-07-05 todate=2030-07-06");
        assertEquals("200@1", codes(run(ctx(id), WORK_EXPERIENCE, NOTIN_WORK_EXPERIENCE)));
        SwShiftBillContext ctx = ctx(id);
        ctx.setCheckWarning(true);
        msgs = run(ctx, WORK_EXPERIENCE, NOTIN_WORK_EXPERIENCE);
        assertEquals("200@1 220@2", codes(msgs));
        assertEquals("考勤档案在2030-06-10无任职经历。", msgs.get(0).getFailMsg());
        assertEquals(ErrorLevel.Warning, msgs.get(1).getErrorLevel());
        assertEquals(ErrorLevel.Error, msgs.get(0).getErrorLevel());
    }

    @Test
    void limitsTheSubmitTimeByTheBaseSet() {
        // Base set 900 is changed and saved before the bills are built. The settings are: at most
        // 30 days ahead, at least 2 days ahead, and back-dating limited to 1 attendance period.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_swshiftbaseset");
        DynamicObject baseSet = helper.loadDynamicObject(900L);
        Stream.of("isahead", "isaheadmax", "isrepair").forEach(flag -> baseSet.set(flag, true));
        baseSet.set("maxaheadtime", 30);
        baseSet.set("aheadperiod", "D");
        baseSet.set("aheadmaxval", 2);
        baseSet.set("aheadmaxunit", "D");
        baseSet.set("maxrepairtime", 1);
        baseSet.set("repairperiod", "P");
        helper.saveOne(baseSet);
        // 40 days ahead breaks the 30-day limit (801), 1 day ahead breaks the 2-day minimum (802),
        // and 95 days back falls outside one period (803). 10 days ahead passes all three.
        List<SwValidateMsgVo> msgs = run(ctx(bill("swdate=" + day(40), "swdate=" + day(1), "swdate=" + day(-95),
                "swdate=" + day(10))), PRE_AFTER_SUBMIT);
        assertEquals("801@1 802@2 803@3", codes(msgs));
        assertEquals("最多可在调班日期前30天提交单据。 | 至少须在调班日期前2天提交单据。"
                + " | The day is outside the 1 attendance period(s) allowed"
                + " from the current one.", texts(msgs));
    }
}
