/*
 * Checks which admin orgs, shift groups and shifts ShiftGroupService returns for each seeded user.
 * Before each test the database is reset and loaded from the shift-group seed. Each assertion
 * first sets the current user in the RequestContext, then compares the service result as a string
 * built by the order-independent sorted helper. Users 1 and 4 reach every org, user 2 reaches only
 * org 1 and user 3 reaches none; ruleCases also turns on alone control through a system property.
 */
package kd.wtc.wts.business.web.roster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Seed;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

class ShiftGroupServiceTest {
    /**
     * Name of the system property that switches on alone control; ruleCases sets it and tearDown
     * clears it.
     */
    private static final String ALONE_CONTROL = "kd.wtc.wts.roster.aloneControlRight";
    /**
     * A single service obtained through getInstance; its results depend on the user set just
     * before each call, so every block starts with asUser.
     */
    private final ShiftGroupService service = ShiftGroupService.getInstance();

    @BeforeEach
    void setUp() {
        // Resets the database before seeding, so each test sees the same rows whatever an earlier
        // test wrote.
        DB.reset();
        Seed.load("seed/shiftgroup.txt");
    }

    @AfterEach
    void tearDown() {
        // Clears the alone-control flag after every test, so its "true" from ruleCases cannot
        // change results in the next test.
        System.clearProperty(ALONE_CONTROL);
    }

    /**
     * Renders a Map as space-joined "key=value" pairs in key order, with values rendered the same
     * way, and a Set as a sorted TreeSet. Anything else, including a List, goes through
     * String.valueOf, so order and duplicates stay. Example: {2=[12], 1=[11, 10]} gives "1=[10,
     * 11] 2=[12]", and an empty map gives "".
     */
    private static String sorted(Object value) {
        if (value instanceof Map) {
            return new TreeMap<>((Map<?, ?>) value).entrySet().stream()
                    .map(e -> e.getKey() + "=" + sorted(e.getValue())).collect(Collectors.joining(" "));
        }
        return value instanceof Set ? new TreeSet<>((Set<?>) value).toString() : String.valueOf(value);
    }

    /**
     * Every later service call in this thread runs as this user until the next asUser.
     */
    private static void asUser(long userId) {
        RequestContext.get().setCurrUserId(userId);
    }

    @Test
    void shiftGroupsAndShiftsFollowTheUsersAdminOrgs() {
        // An empty option map, passed to every overload that takes one.
        Map<String, String> none = new HashMap<>(0);
        asUser(1L);
        assertTrue(service.getAuthorizedAdminOrgResult(none).isHasAllOrgPerm());
        assertEquals("[10, 11, 12]", sorted(service.getAdminShiftGroupIds(none)));
        // Group 10 appears under both org 1 and org 3, so one group can belong to several admin
        // orgs.
        assertEquals("1=[10, 11] 2=[12] 3=[10]", sorted(service.getAuthAdminOrgOfShiftGrpMap(none)));
        assertEquals("1=[500, 501, 502] 2=[501] 3=[500, 501]", sorted(service.getAuthShiftOfAdminOrg(none)));
        // The ids go into a List before sorted(), so String.valueOf prints the duplicate 501 that
        // a Set would merge.
        assertEquals("[500, 501, 501, 502]", sorted(service.getAuthorizedShiftIds(none).stream().sorted()
                .collect(Collectors.toList())));
        asUser(2L);
        // User 2 is limited to org 1, and the results below cover only org 1's groups and shifts.
        AuthorizedOrgResult result = service.getAuthorizedAdminOrgResult(none);
        assertFalse(result.isHasAllOrgPerm());
        assertEquals(Collections.singletonList(1L), result.getOrgIds());
        assertEquals("[10, 11]", sorted(service.getAdminShiftGroupIds()));
        assertEquals("[500, 501, 502]", sorted(service.getShiftsByGroupIdList()));
        assertEquals("1=[10, 11]", sorted(service.getAuthAdminOrgOfShiftGrpMap()));
        assertEquals("1=[500, 501, 502]", sorted(service.getAuthShiftOfAdminOrg()));
        // Asking for orgs 1 and 2 still gives only org 1, because the requested orgs are narrowed
        // to those the user holds.
        assertEquals("1=[500, 501, 502]", sorted(service.getAuthShiftOfAdminOrg(Arrays.asList(1L, 2L))));
        // Compared as a List, so the models must come back in number order.
        assertEquals(Arrays.asList("S1new", "S2", "S3"), service.getAuthorizedShiftModels().stream()
                .map(m -> m.getNumber()).collect(Collectors.toList()));
        asUser(3L);
        // User 3 has no admin org, so every query is empty and the empty map prints as "".
        assertEquals("[]", sorted(service.getAuthorizedAdminOrgResult().getOrgIds()));
        assertEquals("[]", sorted(service.getAdminShiftGroupIds(none)));
        assertEquals("[]", sorted(service.getAuthorizedShiftIds(none)));
        assertEquals("", sorted(service.getAuthShiftOfAdminOrg(none)));
    }

    @Test
    void ruleCases() {
        Map<String, String> none = new HashMap<>(0);
        // all-org rights on the files
        asUser(4L);
        // User 4 reaches all orgs through the rights on the files and sees all three groups.
        assertTrue(service.getAuthorizedAdminOrgResult(none).isHasAllOrgPerm());
        assertEquals("[10, 11, 12]", sorted(service.getAdminShiftGroupIds(none)));
        // an all-org result ignores the given admin orgs; no permission check by admin org
        asUser(3L);
        // User 3 has no rights of its own, yet an all-org result returns every org's shifts even
        // though only org 1 was passed. A result without all-org permission and with null org ids
        // gives an empty map.
        assertEquals("1=[500, 501, 502] 2=[501] 3=[500, 501]", sorted(service.getAuthShiftOfAdminOrg(
                new AuthorizedOrgResult(true, null), Collections.singletonList(1L), none)));
        assertEquals("", sorted(service.getAuthShiftOfAdminOrg(
                new AuthorizedOrgResult(false, null), Collections.singletonList(1L), none)));
        // The orgs are taken as given: user 3, who has no rights, still gets orgs 2 and 3.
        assertEquals("2=[501] 3=[500, 501]", sorted(service.getShiftIdsByAdminOrgIds(Arrays.asList(2L, 3L))));
        // alone control: the roster view's rights under the default app, or under the given app
        System.setProperty(ALONE_CONTROL, "true");
        asUser(2L);
        // With alone control on, user 2 sees org 2 and group 12 instead of org 1's groups.
        assertEquals("[12]", sorted(service.getAdminShiftGroupIds(none)));
        // A null option map is accepted and gives the same org as the default app.
        assertEquals("[2]", sorted(service.getAuthorizedAdminOrgResult(null).getOrgIds()));
        // The checkRightAppId option switches to the "wtp" app, where user 2 holds no org.
        assertEquals("[]", sorted(service.getAdminShiftGroupIds(Collections.singletonMap("checkRightAppId", "wtp"))));
        // the deprecated field filter always checks the files
        assertEquals("[10, 11]", sorted(Arrays.stream(new HRBaseServiceHelper("wts_shiftauthorg").queryOriginalArray(
                "shiftgroup", service.getAuthorizedAdminOrgQFilter("adminorg.id").toArray()))
                .map(dy -> dy.getLong("shiftgroup")).collect(Collectors.toSet())));
    }
}
