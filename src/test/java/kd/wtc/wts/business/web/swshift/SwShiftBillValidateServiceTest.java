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
    private static final String[] PROPS = {"kd.wtc.wts.roster.enableFrozen", "kd.wtc.wts.roster.allowSwInLock",
            "kd.wtc.wts.roster.shiftGroupAuth", "wtbs.billauthcheckstrict"};
    private final SwShiftBillValidateService service = SwShiftBillValidateService.getInstance();
    private long billId = 100L;

    @BeforeEach
    void setUp() {
        DB.reset();
        Seed.load("seed/swshift.txt");
    }

    @AfterEach
    void tearDown() {
        Stream.of(PROPS).forEach(System::clearProperty);
    }

    /** Saves a bill whose entries are GOOD with the overrides ("key=" drops a field); returns its id. */
    private long bill(String... entries) {
        long id = billId++;
        Seed.row("wts_swshiftbill id=" + id + " billstatus=A");
        for (int i = 0; i < entries.length; i++) {
            Map<String, String> fields = new LinkedHashMap<>();
            for (String item : (GOOD + " " + entries[i]).trim().split("\\s+")) {
                String[] pair = item.split("=", 2);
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

    private List<SwValidateMsgVo> run(SwShiftBillContext ctx, SwShiftValidateEnum... rules) {
        return service.validate(ctx, Arrays.asList(rules), false);
    }

    /** Each message as code@seq (bill-level: code@bill id). */
    private static String codes(List<SwValidateMsgVo> msgs) {
        return msgs.stream().map(m -> m.getValidateType() + "@" + (m.getEntrySeq() == 0 ? "bill" + m.getBillId()
                : m.getEntrySeq())).collect(Collectors.joining(" "));
    }

    private static String texts(List<SwValidateMsgVo> msgs) {
        return msgs.stream().map(SwValidateMsgVo::getFailMsg).collect(Collectors.joining(" | "));
    }

    private static String day(int days) {
        return LocalDate.now().plusDays(days).toString();
    }

    @Test
    void validatesBillsWithEveryCommonRule() {
        SwShiftBillContext ctx = ctx(bill(""), bill(MOD + "swdate=2030-06-13 beforeshift=0 beforedatetype=0"));
        List<SwValidateMsgVo> msgs = service.validate(ctx, SwShiftBillValidateService.COMMON_VALIDATE_ENUM, false);
        assertEquals("70@1", codes(msgs));
        assertEquals(101L, msgs.get(0).getBillId());
        assertEquals("Alice has no roster on 2030-06-13.", msgs.get(0).getFailMsg());
        assertEquals(msgs, ctx.getSwValidateMsgVos());
        assertTrue(service.validate(new SwShiftBillContext(Collections.emptyList()),
                SwShiftBillValidateService.COMMON_VALIDATE_ENUM, true).isEmpty());
    }

    @Test
    void interruptsAtTheFirstFailingRuleAndSkipsIgnoredAndRuleLessTypes() {
        String[] entries = {MOD + "swdate=2030-06-13", MOD + "swdate=2030-06-11"};
        SwShiftBillContext ctx = ctx(bill(entries));
        List<SwShiftValidateEnum> rules = Arrays.asList(MATCH_RULE, ROSTER_DATA, ROSTER_LOCK);
        assertEquals("70@1", codes(service.validate(ctx, rules, true)));
        assertTrue(ctx.getSwValidateMsgVos().isEmpty());
        ctx = ctx(bill(entries));
        ctx.setIgnoreValidateTypes(Collections.singleton("70"));
        assertEquals("110@2", codes(service.validate(ctx, rules, false)));
        System.setProperty(PROPS[1], "true");
        assertEquals("", codes(run(ctx(bill(entries)), ROSTER_LOCK)));
    }

    @Test
    void reportsMissingDataAndWhyNoBaseSetMatches() {
        SwShiftBillContext ctx = ctx(bill("swdate= fromrostertype= swtype=", MOD + "aftershift=0 afterdatetype=0",
                "todate= toattfilebo= swapscope=C", "toattfilebo=10 todate=2030-06-10 toshift=0",
                "fromattfilebo=30", "fromattfilebo=30 swdate=2030-07-10", "fromattfilebo=30 swdate=2030-08-10"),
                bill());
        List<SwValidateMsgVo> msgs = run(ctx, DATA_COMPLETE, MATCH_BASESET);
        assertEquals("10@1 10@1 10@1 10@2 10@2 10@3 10@3 10@3 10@4 10@4 10@bill101 21@5 20@6 22@7", codes(msgs));
        assertEquals("Please fill in \"Swap date\". | Please fill in \"Roster type\". | Please fill in \"Swap type\".",
                texts(msgs.subList(0, 3)));
        assertEquals("Please fill in \"Exchange attendance file\".", msgs.get(6).getFailMsg());
        assertEquals("An exchange with another person needs the attendance files of two different persons.",
                msgs.get(9).getFailMsg());
        assertEquals("The shift swap plan of Carol on 2030-06-10 has no rule.", msgs.get(11).getFailMsg());
    }

    @Test
    void checksTheFilesOfBothSides() {
        System.setProperty(PROPS[0], "true");
        SwShiftBillContext ctx = ctx(bill("swdate=2023-12-31", "swdate=2031-01-05", "todate=2030-06-03"));
        List<SwValidateMsgVo> msgs = run(ctx, FROM_FILE, TO_FILE);
        assertEquals("40@1 40@2 50@3", codes(msgs));
        assertEquals("The attendance file F10 of Alice is not yet effective on 2023-12-31. | The attendance file F10"
                + " of Alice has stopped attendance on 2031-01-05. | The attendance file is frozen from 2030-06-01 to"
                + " 2030-06-05.", texts(msgs));
        System.setProperty(PROPS[3], "true");
        Seed.row("bos_app number=wtp appid=APPWTP");
        Seed.row("perm_userorg user=2 app=wtp entity=wtp_attfilebase permitem=47150e89000000ac org=100");
        RequestContext.get().setCurrUserId(2L);
        msgs = run(ctx(bill("")), FROM_FILE, TO_FILE);
        assertEquals("50@1", codes(msgs));
        assertEquals("You have no right to the attendance file of Bob on 2030-06-12.", msgs.get(0).getFailMsg());
    }

    @Test
    void findsDaysUsedTwiceOrHeldByBillsInApproval() {
        SwShiftBillContext ctx = ctx(bill("swtype=2 swdate=2030-06-11 toattfilebo=10 todate=2030-06-11",
                MOD + "fromattfilebo=20 swdate=2030-06-14", MOD + "fromattfilebo=20 swdate=2030-06-14",
                MOD + "fromattfilebo=20 swdate=2030-06-20", MOD + "swdate=2030-06-16"));
        ctx.setOtherCurrBillDys(Arrays.asList(ctx(bill(MOD + "swdate=2030-06-16")).getBillDys().get(0)));
        List<SwValidateMsgVo> msgs = run(ctx, REPEAT_BILL);
        assertEquals("60@1 60@2 60@3 60@5 60@4", codes(msgs));
        assertEquals("The swap date and the exchange date are the same day. | The day 2030-06-14 of Bob is used more"
                + " than once in the shift swap bills.", texts(msgs.subList(0, 2)));
        assertEquals("A shift swap bill of Bob on 2030-06-20 is in approval.", msgs.get(4).getFailMsg());
    }

    @Test
    void checksTheRostersOfBothSides() {
        List<SwValidateMsgVo> msgs = run(ctx(bill(MOD + "swdate=2030-06-13", MOD + "swdate=2030-06-11",
                MOD + "fromrostertype=1", MOD + "swdate=2030-07-05")),
                ROSTER_DATA, ALLOWROSTERTYPE, PLAN_ROSTER_COMPLETE, ROSTER_LOCK);
        assertEquals("70@1 70@4 90@4 100@2 110@2 110@3", codes(msgs));
        assertEquals("Alice may not swap the Plan roster on 2030-07-05. | The plan roster of Alice on 2030-06-11 is"
                + " complete. | The roster of Alice on 2030-06-11 is locked.", texts(msgs.subList(2, 5)));
    }

    @Test
    void checksShiftsAndDateTypes() {
        System.setProperty(PROPS[2], "true");
        List<SwValidateMsgVo> msgs = run(ctx(bill("toattfilebo=30 todate=2030-06-20", "aftershift=502",
                MOD + "swdate=2030-07-05 afterdatetype=1 aftershift=500", "swdate=2030-07-05 todate=2030-07-06",
                "beforedatetype=3", "afterdatetype=3", MOD + "swdate=2030-07-05 afterdatetype=1")),
                SAME_ADMINORG, SHIFT_EFFECTIVE, SHIFT_USE_RIGHT, ALLOW_DATETYPE_ADJ, HOLIDAY_EX, MATCH_SW_SHIFT_TYPE);
        assertEquals("120@1 130@2 140@1 140@2 150@4 150@3 160@5 160@6 30@3 30@4 30@7", codes(msgs));
        assertEquals("Alice and Carol do not belong to the same admin org. | The shift Late is not yet effective on"
                + " 2030-06-10. | Carol has no right to use the shift Day. | Alice has no right to use the shift"
                + " Late.", texts(msgs.subList(0, 4)));
        assertEquals("Swapping date types is not allowed. | The modification changes neither the shift nor the date"
                + " type. | 2030-06-10 is a holiday, its date type cannot be swapped. | 2030-06-12 is a holiday, its"
                + " date type cannot be swapped.", texts(msgs.subList(4, 8)));
        assertEquals("The swap type of Alice on 2030-07-05 is not allowed, allowed are: \"Self-exchange\".",
                msgs.get(8).getFailMsg());
    }

    @Test
    void requiresReasonAndAttachmentWhenTheBaseSetSays() {
        long noAttachment = bill("swdate=2030-07-05 todate=2030-07-06 reason=");
        long stored = bill("swdate=2030-07-07 todate=2030-07-08");
        long uploading = bill("swdate=2030-07-09 todate=2030-07-10");
        Seed.row("bos_attachment formid=wts_swshiftbill interid=" + stored + " attachkey=attachmentpanel name=a");
        SwShiftBillContext ctx = ctx(noAttachment, stored, uploading);
        ctx.setCurrOpAttachmentMap(Collections.singletonMap("PkId", String.valueOf(uploading)));
        assertEquals("170@1 190@bill100", codes(run(ctx, REASON_MUST, ATTACH_MUST)));
    }

    @Test
    void flagsOverlapsOtherEntriesAndWorkExperience() {
        List<SwValidateMsgVo> msgs = run(ctx(bill(MOD + "fromattfilebo=20 swdate=2030-06-12",
                MOD + "aftershift=500")), SHIFT_OVERLAP, OTHER_ENTRY_ERR);
        assertEquals("180@1 210@2", codes(msgs));
        assertEquals("Another entry of the bill failed its checks.", msgs.get(1).getFailMsg());

        long id = bill("fromattfilebo=30 todate=2030-06-16", "swdate=2030-07-05 todate=2030-07-06");
        assertEquals("200@1", codes(run(ctx(id), WORK_EXPERIENCE, NOTIN_WORK_EXPERIENCE)));
        SwShiftBillContext ctx = ctx(id);
        ctx.setCheckWarning(true);
        msgs = run(ctx, WORK_EXPERIENCE, NOTIN_WORK_EXPERIENCE);
        assertEquals("200@1 220@2", codes(msgs));
        assertEquals("The attendance file has no work experience on 2030-06-10.", msgs.get(0).getFailMsg());
        assertEquals(ErrorLevel.Warning, msgs.get(1).getErrorLevel());
        assertEquals(ErrorLevel.Error, msgs.get(0).getErrorLevel());
    }

    @Test
    void limitsTheSubmitTimeByTheBaseSet() {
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
        List<SwValidateMsgVo> msgs = run(ctx(bill("swdate=" + day(40), "swdate=" + day(1), "swdate=" + day(-95),
                "swdate=" + day(10))), PRE_AFTER_SUBMIT);
        assertEquals("801@1 802@2 803@3", codes(msgs));
        assertEquals("The bill may be submitted at most 30 day(s) before the swap date. | The bill must be submitted"
                + " at least 2 day(s) before the swap date. | The day is outside the 1 attendance period(s) allowed"
                + " from the current one.", texts(msgs));
    }
}
