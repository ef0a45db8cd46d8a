// Stand-in of a neighbouring module: string helpers, handed on to commons-lang3.
package kd.wtc.wtbs.common.util;

public class WTCStringUtils extends org.apache.commons.lang3.StringUtils {
}
