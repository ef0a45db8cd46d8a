// Stand-in of the SDK: the extension point that validates the rosters of files in a date range.
package kd.sdk.wtc.wts.business.roster;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

public interface RosterValidatorExt {

    /** File boid to date to roster type key ("plan" or "actual") to message. */
    Map<Long, Map<String, Map<String, String>>> onValidate(Collection<Long> attFileBoIds, Date startDate, Date endDate);
}
