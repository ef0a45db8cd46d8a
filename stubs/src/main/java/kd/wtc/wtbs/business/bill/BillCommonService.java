// Stand-in of a neighbouring module: common services of the bills.
package kd.wtc.wtbs.business.bill;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.Tuples;

public class BillCommonService {
    /** The app parameter (appparam.properties, or a JVM system property of that name) of strict bill rights. */
    private static final String STRICT_AUTH_PARAM = "billauthcheckstrict";
    private static final BillCommonService INSTANCE = new BillCommonService();

    public static BillCommonService getInstance() {
        return INSTANCE;
    }

    /** Whether a bill may use only the file versions that the user has the right to see. */
    public static boolean billAuthCheckIsStrict() {
        return Boolean.TRUE.equals(SystemParamQueryUtil.loadAppParameterFromCache(STRICT_AUTH_PARAM, "wtbs"));
    }

    /** The ranges as "start~end" (a single day alone), joined with "、". */
    public String handleTimePariInfo(List<Tuples.Tuple2<LocalDate, LocalDate>> ranges) {
        return ranges.stream().map(range -> range.item1.equals(range.item2) ? range.item1.toString()
                : range.item1 + "~" + range.item2).collect(Collectors.joining("、"));
    }
}
