// Stand-in of a neighbouring module: date helpers, handed on to commons-lang3.
package kd.wtc.wtbs.common.util.third.util;

public class DateUtils extends org.apache.commons.lang3.time.DateUtils {
}
