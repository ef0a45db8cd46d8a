/*
 * Checks the roster context's life cycle and its lookups. Calling get requires a prior init.
 * Lookups are answered from the rosters, file versions and schedules loaded for the given files
 * and days. Nested inits stack, so each exit brings back the context that was open before it. The
 * test then switches to user 2 to see version lookups that apply that user's rights when asked.
 */
package kd.wtc.wts.business.web.roster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Seed;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;
import kd.wtc.wts.common.model.roster.viewmodel.RosterWorkSchVO;

class RosterContextTest {

    @BeforeEach
    void setUp() {
        DB.reset();
        Seed.load("seed/roster.txt");
        Seed.load("seed/rosterread.txt");
        RequestContext.get().setCurrUserId(1L);
    }

    @AfterEach
    void tearDown() {
        // Removes any context still open and resets the user, because the test switches to user 2.
        RosterContext.remove();
        RequestContext.get().setCurrUserId(1L);
    }

    static Date day(String text) {
        return WTCDateUtils.str2Date(text, "yyyy-MM-dd");
    }

    private static long id(DynamicObject dy) {
        return dy == null ? 0L : dy.getLong("id");
    }

    @Test
    void contextAnswersFromStoredRostersVersionsAndSchedules() {
        // Before init, get throws rather than returning null.
        assertFalse(RosterContext.isInit());
        assertEquals("RosterContext is not Initialized.", assertThrows(KDBizException.class, RosterContext::get).getMessage());
        RosterContext.init(Arrays.asList(1001L, 1002L, 1003L), day("2026-01-06"), day("2026-01-10"));
        RosterContext ctx = RosterContext.get();
        assertTrue(RosterContext.isInit());
        // the range is widened by one day: 01-05 and 01-11 are loaded
        DynamicObject[] dys = ctx.getRosterDys(1001L, new Timestamp(day("2026-01-05").getTime()));
        assertEquals(91L, id(dys[0]));
        assertEquals(93L, id(dys[1]));
        // A day with no stored roster still yields an array, with null in the plan slot.
        assertEquals(0L, id(ctx.getRosterDys(1001L, day("2026-01-07"))[0]));
        // roster first (plan 95: holiday type 13), then the schedule, else 0
        assertEquals(13L, ctx.getDateTypeId(1001L, day("2026-01-10")));
        assertEquals(12L, ctx.getDateTypeId(1001L, day("2026-01-11")));
        assertEquals(0L, ctx.getDateTypeId(1003L, day("2026-01-11")));
        // The actual view of 01-10 takes date type 13 and holiday 21 from the stored roster. On
        // the same day, getWorkSchVo returns schedule 51 with its own date type 12, and both carry
        // shift 33.
        RosterWorkSchVO real = ctx.getRealWorkSch(1001L, day("2026-01-10"));
        assertEquals("33 13 21", real.getShiftId() + " " + real.getDateType().getId() + " " + real.getHoliday());
        RosterWorkSchVO ws = ctx.getWorkSchVo(1001L, day("2026-01-10"));
        assertEquals("51 33 12", ws.getWorkSchId() + " " + ws.getShiftId() + " " + ws.getDateType().getId());
        assertEquals(31L, ctx.getRealWorkSch(1002L, day("2026-01-09")).getShiftId());
        // For file 1003 on 01-09 the answer is null, not an empty object.
        assertNull(ctx.getWorkSchVo(1003L, day("2026-01-09")));
        // file 1003's schedule 52 turns a holiday on a Sunday into a rest day; schedule 51 has no adjustment
        assertEquals(12L, ctx.getDateTypeAdj(1003L, day("2026-01-11"), true)
                .adjustDateType(day("2026-01-11"), 7, 0L, 13L, false).item1.longValue());
        assertNull(ctx.getDateTypeAdj(1001L, day("2026-01-11"), true));
        // With false, the current version 1001 covers the whole range from 01-06 to 01-10.
        assertEquals(1001L, id(ctx.getAttFileVersionDy(1001L, day("2026-01-06"), day("2026-01-10"), false)));
        assertEquals("F1002", ctx.getAttFileBoDy(1002L).getString("number"));
        // 1003 is not usable
        assertNull(ctx.getAttFileBoDy(1003L));
        // nested init: only the outer exit ends the context
        RosterContext.init(Collections.singletonList(1002L), day("2026-01-06"), day("2026-01-06"));
        RosterContext.exit();
        assertTrue(RosterContext.isInit());
        RosterContext.exit();
        assertFalse(RosterContext.isInit());
        // user 2 sees version 1011 of file 1001 (org 110), not the current one (org 100)
        RequestContext.get().setCurrUserId(2L);
        RosterAddLogParam param = new RosterAddLogParam();
        param.attFileBaseIds = Collections.singletonList(1001L);
        param.startDate = day("2024-12-20");
        param.endDate = day("2025-01-02");
        // Init from a log parameter uses its files and dates and reports app id wts.
        RosterContext.init(param);
        ctx = RosterContext.get();
        assertEquals("wts", ctx.getAppId());
        // With the last argument true, only versions user 2 may see count. Version 1011 covers
        // 2024-12-20 to 12-25, and nothing visible covers 2025-01-01 to 01-02. With false, the
        // current version 1001 is returned for those days.
        assertEquals(1011L, id(ctx.getAttFileVersionDy(1001L, day("2024-12-20"), day("2024-12-25"), true)));
        assertNull(ctx.getAttFileVersionDy(1001L, day("2025-01-01"), day("2025-01-02"), true));
        assertEquals(1001L, id(ctx.getAttFileVersionDy(1001L, day("2025-01-01"), day("2025-01-02"), false)));
        // a nested init for other files and days reads their data; its exit puts this context back
        assertEquals(0L, id(ctx.getRosterDys(1001L, day("2025-01-01"))[0]));
        RosterContext.init(Collections.singletonList(1002L), day("2026-01-05"), day("2026-01-05"));
        assertEquals(94L, id(RosterContext.get().getRosterDys(1002L, day("2026-01-05"))[0]));
        RosterContext.exit();
        assertSame(ctx, RosterContext.get());
        // remove clears the context even while an init is still open, which a single exit does not
        // do after two inits.
        RosterContext.init(param);
        RosterContext.remove();
        assertFalse(RosterContext.isInit());
    }
}
