/*
 * Checks that fillSWRuleInfo answers a batch of swap rule queries with one response per query, in
 * the same order. Each response names the plan, the rule and, for each rule entry, the base set
 * that applies on the query's date. The test first adds a second entry and a limit scope to the
 * seeded rule and builds a bill, then compares all six answers as one string.
 */
package kd.wtc.wts.business.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Seed;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.wtc.wts.common.SwRuleQuery;
import kd.sdk.wtc.wts.common.SwRuleResp;
import kd.wtc.wtbs.common.util.WTCDateUtils;

class SWApplySdkHelperTest {
    private final SWApplySdkHelper helper = new SWApplySdkHelper();

    @BeforeEach
    void setUp() {
        DB.reset();
        Seed.load("seed/swshift.txt");
    }

    private static SwRuleQuery query(long fileBoId, String date) {
        return new SwRuleQuery(fileBoId, WTCDateUtils.str2Date(date, "yyyy-MM-dd HH:mm"));
    }

    /** plan/rule/[base set version of each calculation entry] */
    private static String describe(SwRuleResp resp) {
        // A null object prints as "-", so an entry with no base set on that day still shows as a
        // slot, as in [901, -].
        return id(resp.getPlanDy()) + "/" + id(resp.getRuleDy()) + "/" + resp.getSwRuleCalInfoParams().stream()
                .map(info -> id(info.getBaseSetDy())).collect(Collectors.toList());
    }

    private static String id(DynamicObject dy) {
        return dy == null ? "-" : String.valueOf(dy.getPkValue());
    }

    @Test
    void resolvesPlanRuleEntriesAndDatedBaseSetPerQueryInOrder() {
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("wtp_swshiftrule");
        // Gives rule 800 a second entry, seq 2, with base set 902, which is why the expected lists
        // can hold two slots.
        Seed.row("wtp_swshiftruleentry parentid=800 seq=2 swshiftbaseset=902");
        DynamicObject rule = ruleHelper.loadDynamicObject(800L);
        // Limits the first entry to swtype 2,3; the bill's entry below has swtype 1.
        rule.getDynamicObjectCollection("entryentity").get(0).set("limitscope", "{\"swtype\": \"2,3\"}");
        ruleHelper.saveOne(rule);
        DynamicObject bill = Seed.row("wts_swshiftbill id=5 billstatus=A");
        bill.getDynamicObjectCollection("entryentity").add(Seed.row("wts_swshiftbillentry parentid=5 seq=1 swtype=1"));

        // This query uses the same file and day as the last query but adds the bill. Its answer
        // keeps only the entry with base set 902, while the last query keeps both, [901, 902].
        SwRuleQuery withBill = new SwRuleQuery(10L, WTCDateUtils.str2Date("2031-02-01", "yyyy-MM-dd"), bill, 0);
        List<SwRuleQuery> queries = Arrays.asList(query(10L, "2030-07-05 13:30"), query(30L, "2030-06-20 08:00"),
                withBill, query(10L, "2030-06-10 23:59"), query(30L, "2030-08-01 00:00"),
                query(10L, "2031-02-01 00:00"));
        List<SwRuleResp> resps = helper.fillSWRuleInfo(queries);
        // Each response echoes its own query, so the four queries for file 10 and the two for file
        // 30 are neither merged nor reordered.
        assertEquals(queries, resps.stream().map(SwRuleResp::getSwRuleQuery).collect(Collectors.toList()));
        // For file 10, entry one gets base set 900 on 2030-06-10 and 901 on 2030-07-05, and entry
        // two is empty on both days. File 30 has plan 701 but no rule on 2030-06-20, and nothing
        // at all on 2030-08-01.
        assertEquals("[700/800/[901, -], 701/-/[], 700/800/[902], 700/800/[900, -], -/-/[], 700/800/[901, 902]]",
                resps.stream().map(SWApplySdkHelperTest::describe).collect(Collectors.toList()).toString());
        assertEquals(902L, resps.get(2).getSwRuleCalInfoParams().get(0).getRuleEntryCalDy().getLong("swshiftbaseset.id"));

        // Empty input and null input both give an empty list.
        assertTrue(helper.fillSWRuleInfo(Collections.emptyList()).isEmpty());
        assertTrue(helper.fillSWRuleInfo(null).isEmpty());
    }
}
