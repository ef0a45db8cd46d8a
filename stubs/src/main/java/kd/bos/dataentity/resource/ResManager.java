// Stand-in of the platform: localised texts; here the given text, formatted with its arguments.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;
import java.util.regex.Pattern;

public class ResManager {
    private static final Pattern PRINTF_ARG = Pattern.compile("%(\\d+\\$)?s");

    private ResManager() {
    }

    /** A text with printf placeholders (%s, %1$s) is formatted by String.format, others by MessageFormat ({0}). */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return PRINTF_ARG.matcher(text).find() ? String.format(text, args) : MessageFormat.format(text.replace("'", "''"), args);
    }
}
