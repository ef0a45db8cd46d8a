// Stand-in of a neighbouring module: a date type adjustment, rules that turn a day's date type into another.
package kd.wtc.wtbs.common.model.workschdule.datetypeadj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;

/**
 * The rules are tried in the order they were added; the first that matches the day gives the new
 * date type and date property. A rule matches on its weekdays (Monday 1 to Sunday 7, none for every
 * day), on the day's date type (0 for any) and on whether the day's shift is a rest shift (null for
 * either). A holiday keeps its date type.
 */
public class DateTypeAdj {
    private final long id;
    private final List<Rule> rules = new ArrayList<>();

    public DateTypeAdj(long id) {
        this.id = id;
    }

    /** Adds a rule; weekdays as "1,2,3", empty for every day. */
    public DateTypeAdj addRule(String weekdays, long fromDateTypeId, Boolean offShift, long toDateTypeId,
            long toDatePropId) {
        Set<Integer> days = weekdays == null || weekdays.trim().isEmpty() ? new HashSet<>()
                : Arrays.stream(weekdays.split(",")).map(day -> Integer.valueOf(day.trim())).collect(Collectors.toSet());
        rules.add(new Rule(days, fromDateTypeId, offShift, toDateTypeId, toDatePropId));
        return this;
    }

    /** The (date type id, date property id) the day turns into, or null when no rule changes it. */
    public Tuple<Long, Long> adjustDateType(Date date, int dayOfWeek, long holidayId, long dateTypeId, boolean offShift) {
        if (holidayId != 0L) {
            return null;
        }
        for (Rule rule : rules) {
            if ((rule.weekdays.isEmpty() || rule.weekdays.contains(dayOfWeek))
                    && (rule.fromDateTypeId == 0L || rule.fromDateTypeId == dateTypeId)
                    && (rule.offShift == null || rule.offShift == offShift)) {
                return new Tuple<>(rule.toDateTypeId, rule.toDatePropId);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "DateTypeAdj{" + id + ", " + rules.size() + " rules}";
    }

    private static final class Rule {
        private final Set<Integer> weekdays;
        private final long fromDateTypeId;
        private final Boolean offShift;
        private final long toDateTypeId;
        private final long toDatePropId;

        private Rule(Set<Integer> weekdays, long fromDateTypeId, Boolean offShift, long toDateTypeId, long toDatePropId) {
            this.weekdays = weekdays;
            this.fromDateTypeId = fromDateTypeId;
            this.offShift = offShift;
            this.toDateTypeId = toDateTypeId;
            this.toDatePropId = toDatePropId;
        }
    }
}
