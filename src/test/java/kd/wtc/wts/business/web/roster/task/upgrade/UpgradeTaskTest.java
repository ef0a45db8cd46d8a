/*
 * Checks two upgrades of the person-roster table against rows reset and loaded from seed.txt
 * before each test. The repeat upgrade marks duplicate rows and is then run again to show a second
 * run changes nothing. The snapshot upgrade moves old versions into the history table, records
 * each file in the upgrade log, deletes related event rows, skips files it has already done and
 * can finish on a rerun after a failed insert.
 */
package kd.wtc.wts.business.web.roster.task.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Seed;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;

class UpgradeTaskTest {

    @BeforeEach
    void seed() {
        DB.reset();
        Seed.load("seed.txt");
    }

    private static List<String> rows(String sql) {
        // Each row becomes the toString of its values, such as "[2001, 1001]".
        return DB.query(sql, null).stream().map(row -> row.values().toString()).collect(Collectors.toList());
    }

    @Test
    void repeatUpgradeKeepsTheLatestThenHighestShiftAndIsIdempotent() {
        // Marked rows get modify time 1900-01-01 and their file boid XORed with Long.MAX_VALUE, so
        // file 1001 stores 1001 ^ Long.MAX_VALUE.
        assertTrue(new PersonRosterRepeatDataUpgrade().execute(new HashMap<>()));
        String marked = "select fid, fattfilebaseboid from t_wts_personroster where fmodifytime = '1900-01-01' order by fid";
        assertEquals(Arrays.asList("[2001, " + (1001L ^ Long.MAX_VALUE) + "]", "[2003, " + (1002L ^ Long.MAX_VALUE) + "]",
                "[2102, " + (1001L ^ Long.MAX_VALUE) + "]"), rows(marked));
        // A snapshot of every column, so the second run must leave all rows exactly as they were.
        List<String> all = rows("select * from t_wts_personroster order by fid");
        new PersonRosterRepeatDataUpgrade().execute(new HashMap<>());
        assertEquals(all, rows("select * from t_wts_personroster order by fid"));
    }

    @Test
    void snapUpgradeMovesOldVersionsAndDeletesTheirEvents() {
        Map<String, Object> params = new HashMap<>();
        // "handlerFileCount" is given as a String and "updaterRosterCount" as an Integer, both
        // with the value 1.
        params.put("handlerFileCount", "1");
        params.put("updaterRosterCount", 1);
        RosterSnapDataUpgrade upgrade = new RosterSnapDataUpgrade();
        assertTrue(upgrade.execute(params));
        // Old versions 2101 and 2102 move to the history table with their boid, file and shift;
        // the current rows 2001 to 2005 remain.
        assertEquals(Arrays.asList("[2101, 2005, 1002, 5]", "[2102, 2001, 1001, 5]"),
                rows("select fid, fboid, fattfilebaseboid, fshift from t_wts_personrosterhis order by fid"));
        assertEquals(Arrays.asList("[2001]", "[2002]", "[2003]", "[2004]", "[2005]"),
                rows("select fid from t_wts_personroster order by fid"));
        // Each upgraded file gets an upgrade log row of type 2.
        assertEquals(Arrays.asList("[1001, 2]", "[1002, 2]"), rows("select fboid, ftype from t_wtp_attfileupgradelog order by fboid"));
        // Only event 3002 and relation 3102 remain, and the history relations are all removed.
        assertEquals(Arrays.asList("[3002]"), rows("select fid from t_wtbs_eventtpl"));
        assertEquals(Arrays.asList("[3102]"), rows("select fid from t_wtbs_busieventreltpl"));
        assertTrue(rows("select fid from t_wtbs_eventrelhistpl").isEmpty());

        // A new old version for file 1001, which already has an upgrade log row.
        Seed.row("wts_personroster id=2201 boid=2002 iscurrentversion=0 attfilebase=1001 rosterdate=2026-01-05 rostertype=0");
        upgrade.execute(params);
        assertTrue(rows("select fid from t_wts_personroster").contains("[2201]"), "files already upgraded are skipped");
        // History still holds only the two rows moved earlier.
        assertEquals(2, rows("select fid from t_wts_personrosterhis").size());

        // file 1003's old versions take two flushes and the second fails: the rerun moves the rest
        Seed.row("wts_personroster id=2301 boid=2301 iscurrentversion=0 attfilebase=1003 rosterdate=2026-01-05 rostertype=0");
        Seed.row("wts_personroster id=2302 boid=2302 iscurrentversion=0 attfilebase=1003 rosterdate=2026-01-06 rostertype=0");
        // The trigger fails the insert of row 2302 into history, so the upgrade throws
        // KDBizException.
        DB.execute("create trigger t_fail before insert on t_wts_personrosterhis referencing new row as n for each row"
                + " when (n.fid = 2302) signal sqlstate '45000'");
        assertThrows(KDBizException.class, () -> new RosterSnapDataUpgrade().execute(params));
        DB.execute("drop trigger t_fail");
        // After the trigger is dropped, a fresh run finishes file 1003, and both of its rows end
        // up in history exactly once.
        assertTrue(new RosterSnapDataUpgrade().execute(params));
        assertEquals(Arrays.asList("[2301]", "[2302]"), rows("select fid from t_wts_personrosterhis where fattfilebaseboid = 1003 order by fid"));
        // Calling process directly on the instance whose execute calls have already run throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, upgrade::process);
    }
}
