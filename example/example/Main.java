/*
 * Resets and seeds the database, puts user 1 and org 100 on the request context, then snapshots
 * every table before and after one upgrade or sync entry point. Both snapshots are keyed by table
 * name and fid. A key found only after is printed as added (+), and one whose row differs is
 * printed as changed (~) with each differing column's old and new value. A key found only before
 * is printed as removed (-).
 */
package example;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.wtc.wts.business.web.roster.task.RosterSyncTask;
import kd.wtc.wts.business.web.roster.task.upgrade.PersonRosterRepeatDataUpgrade;
import kd.wtc.wts.business.web.roster.task.upgrade.RosterSnapDataUpgrade;

/**
 * Does the platform's part: opens the stand-in database, loads the seed, sets the current user,
 * runs the entry point named by the argument (repeat, snap, sync) and prints the rows it changed.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        // With no argument the repeat upgrade runs.
        String entry = args.length == 0 ? "repeat" : args[0];
        DB.reset();
        Seed.load("seed.txt");
        // The context is set before any entry point runs. RosterLogService, for one, reads the
        // log's creator from it, and also the org when the log parameter has org 0.
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);
        // Taken after seeding, so seeded rows count as already present and are not printed as
        // added.
        Map<String, Map<String, Object>> before = snapshot();
        Map<String, Object> params = new HashMap<>();
        switch (entry) {
            case "repeat":
                new PersonRosterRepeatDataUpgrade().execute(params);
                break;
            case "snap":
                params.put("handlerFileCount", "1");
                params.put("updaterRosterCount", "1");
                new RosterSnapDataUpgrade().execute(params);
                break;
            case "sync":
                params.put("beginDate", "2026-12-30");
                new RosterSyncTask().execute(RequestContext.get(), params);
                break;
            default:
                throw new IllegalArgumentException("Unknown entry point " + entry + ": repeat, snap, sync");
        }
        Map<String, Map<String, Object>> after = snapshot();
        after.forEach((key, row) -> {
            if (!before.containsKey(key)) {
                System.out.println("+ " + key + " " + row);
            } else if (!Objects.equals(before.get(key), row)) {
                StringBuilder changes = new StringBuilder();
                row.forEach((column, value) -> {
                    // Only the columns of the new row are compared, so a column present only in
                    // the old row is not listed.
                    if (!Objects.equals(before.get(key).get(column), value)) {
                        changes.append(' ').append(column).append(": ").append(before.get(key).get(column))
                                .append(" -> ").append(value);
                    }
                });
                System.out.println("~ " + key + changes);
            }
        });
        // Removals print last, after every added and changed row.
        before.keySet().stream().filter(key -> !after.containsKey(key)).forEach(key -> System.out.println("- " + key));
    }

    /** Every row of every table, by table and id. */
    private static Map<String, Map<String, Object>> snapshot() {
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        for (Map<String, Object> table : DB.query("select table_name from information_schema.tables "
                + "where table_schema = 'PUBLIC' order by table_name", null)) {
            String name = table.get("table_name").toString().toLowerCase();
            for (Map<String, Object> row : DB.query("select * from " + name + " order by fid", null)) {
                rows.put(name + " " + row.get("fid"), row);
            }
        }
        return rows;
    }
}
