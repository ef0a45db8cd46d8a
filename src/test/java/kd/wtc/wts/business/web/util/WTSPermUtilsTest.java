/*
 * Checks WTSPermUtils.getDataRule by applying the QFilter it returns to four in-memory
 * attendance-file rows and comparing which file numbers pass for seeded users. The current user
 * and the user whose rule is built are set separately, which shows that the result follows the
 * target user.
 */
package kd.wtc.wts.business.web.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Seed;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

class WTSPermUtilsTest {
    /** Attendance files as number:org. */
    private static final List<String> FILES = Arrays.asList("A1:100", "B1:101", "A2:102", "A3:101");

    @BeforeEach
    void setUp() {
        DB.reset();
        Seed.load("seed/wtsperm.txt");
    }

    private static List<String> visible(long currUserId, long userId) {
        RequestContext.get().setCurrUserId(currUserId);
        QFilter filter = WTSPermUtils.getDataRule(userId, "wtp", "wtp_attfilebase", "org", "47150e89000000ac",
                new HashMap<>(0));
        return FILES.stream().filter(file -> {
            // A flat row without a type, so get reads back exactly the values set here.
            DynamicObject row = new DynamicObject(null, true);
            row.set("number", file.split(":")[0]);
            row.set("org", Long.valueOf(file.split(":")[1]));
            return filter.test(row);
        }).map(file -> file.split(":")[0]).collect(Collectors.toList());
    }

    @Test
    void dataRuleAndPermittedOrgsLimitTheRows() {
        assertEquals(FILES.size(), visible(1L, 1L).size());
        // User 2 sees A1 and A3 but not B1, which shares A3's org 101, and not A2, whose org is
        // 102. Both the number and the org therefore limit the rows.
        assertEquals(Arrays.asList("A1", "A3"), visible(2L, 2L));
        assertEquals(Arrays.asList(), visible(3L, 3L));
    }

    @Test
    void ruleCases() {
        // all-org rights add no org condition
        assertEquals(FILES.size(), visible(4L, 4L).size());
        // the rule is the target user's, whoever asks for it
        assertEquals(Arrays.asList(), visible(1L, 3L));
        assertEquals(FILES.size(), visible(3L, 1L).size());
        assertEquals(Arrays.asList("A1", "A3"), visible(3L, 2L));
        // a null customParam is taken as empty
        RequestContext.get().setCurrUserId(2L);
        // With a different permission item and a null customParam, B9 in org 102 still passes, so
        // user 2's limits above belong to the first item.
        QFilter filter = WTSPermUtils.getDataRule(2L, "wtp", "wtp_attfilebase", "org", "otheritem", null);
        DynamicObject row = new DynamicObject(null, true);
        row.set("number", "B9");
        row.set("org", 102L);
        assertTrue(filter.test(row));
    }
}
