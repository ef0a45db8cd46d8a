// Stand-in of the platform: a query condition, evaluated in Java on the loaded objects.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A property path (through refs and entries; a path through an entry matches when any of its rows
 * does), an operator of QCP and a value. and/or chain further filters, evaluated from left to
 * right. A property that is a number, as in "1" = 1, is a constant.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** True when every filter of the array (nulls left out) holds for the object. */
    public static boolean testAll(QFilter[] filters, DynamicObject object) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject object) {
        boolean result = testSelf(object);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(object);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject object) {
        List<Object> actuals = property.matches("-?\\d+") ? Collections.singletonList(property)
                : values(object, property);
        if (actuals.isEmpty()) {
            actuals = Collections.singletonList(null);
        }
        for (Object actual : actuals) {
            if (matches(actual)) {
                return true;
            }
        }
        return false;
    }

    /** The values at the path, one for each row of an entry on the way. */
    public static List<Object> values(DynamicObject object, String path) {
        List<Object> result = new ArrayList<>();
        collect(object, path, result);
        return result;
    }

    private static void collect(Object current, String path, List<Object> result) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, result);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            result.add(null);
            return;
        }
        DynamicObject object = (DynamicObject) current;
        if (object.isFlat() || object.getValues().containsKey(path)) {
            result.add(object.get(path));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0 || "id".equals(path.substring(dot + 1)) && object.getDataEntityType() != null
                && object.getDataEntityType().getField(path.substring(0, dot)) != null
                && object.getDataEntityType().getField(path.substring(0, dot)).isRef()) {
            result.add(object.get(path));
            return;
        }
        collect(object.get(path.substring(0, dot)), path.substring(dot + 1), result);
    }

    private boolean matches(Object actual) {
        Object act = actual instanceof DynamicObject ? ((DynamicObject) actual).getPkValue() : actual;
        switch (cp) {
            case "=":
                return value == null ? isNull(act) : compare(act, value) == 0;
            case "!=":
            case "<>":
                return value == null ? !isNull(act) : isNull(act) || compare(act, value) != 0;
            case ">":
                return !isNull(act) && compare(act, value) > 0;
            case ">=":
                return !isNull(act) && compare(act, value) >= 0;
            case "<":
                return !isNull(act) && compare(act, value) < 0;
            case "<=":
                return !isNull(act) && compare(act, value) <= 0;
            case "in":
                return inValues(act);
            case "not in":
                return !inValues(act);
            case "like":
                return act != null && act.toString().matches(likeRegex(value.toString()));
            case "is null":
                return isNull(act);
            case "is not null":
                return !isNull(act);
            default:
                throw new IllegalArgumentException("Unknown compare operator " + cp);
        }
    }

    /** The literal parts quoted, between the wildcards % (any run) and _ (one char). */
    private static String likeRegex(String like) {
        StringBuilder regex = new StringBuilder();
        for (String part : like.split("(?<=[%_])|(?=[%_])")) {
            regex.append("%".equals(part) ? ".*" : "_".equals(part) ? "." : Pattern.quote(part));
        }
        return regex.toString();
    }

    private static boolean isNull(Object value) {
        return value == null || value instanceof String && ((String) value).isEmpty();
    }

    private boolean inValues(Object act) {
        Collection<?> candidates;
        if (value instanceof Collection) {
            candidates = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            candidates = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            List<Object> longs = new ArrayList<>();
            for (long each : (long[]) value) {
                longs.add(each);
            }
            candidates = longs;
        } else {
            candidates = Collections.singletonList(value);
        }
        for (Object candidate : candidates) {
            if (candidate == null ? isNull(act) : !isNull(act) && compare(act, candidate) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Compares across the kinds a value may take: numbers and numeric text, dates, flags, text. */
    public static int compare(Object left, Object right) {
        if (left == null || right == null) {
            return left == right ? 0 : left == null ? -1 : 1;
        }
        if (left instanceof Date || right instanceof Date || left instanceof java.time.LocalDate
                || right instanceof java.time.LocalDate) {
            return DynamicObject.toDate(left).compareTo(DynamicObject.toDate(right));
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(flag(left), flag(right));
        }
        BigDecimal leftNumber = number(left);
        BigDecimal rightNumber = number(right);
        if (leftNumber != null && rightNumber != null) {
            return leftNumber.compareTo(rightNumber);
        }
        return left.toString().compareTo(right.toString());
    }

    private static boolean flag(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String || value instanceof Character) {
            String text = value.toString().trim();
            return text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : null;
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return text.append(')').toString();
    }
}
