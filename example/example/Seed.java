/*
 * Turns each non-blank line of a classpath text resource that does not start with # into one saved
 * row. The first word picks the ORM entity type, and each name=value pair is converted by the kind
 * of that entity's field. The row is then saved through ORM.saveOne with its parentid and seq.
 * Lines are read and saved in file order.
 */
package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;

/**
 * Loads seed rows into the stand-in's database. Each line is an entity and its fields:
 * {@code wtp_attfilebase id=1 boid=1 name="A B" bsed=2024-01-01}; an entry row names its parent with
 * parentid= and its order with seq=. Dates are yyyy-MM-dd or yyyy-MM-dd HH:mm:ss.
 */
public final class Seed {
    /**
     * A value is either a quoted run without inner quotes, which may hold spaces, or any run of
     * non-space characters, possibly empty; name="A B" yields the group "A B" with its quotes.
     */
    private static final Pattern FIELD = Pattern.compile("(\\w+)=(\"[^\"]*\"|\\S*)");

    private Seed() {
    }

    public static void load(String resource) {
        try (InputStream in = Seed.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("No seed " + resource);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    row(line);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Saves one seed line and returns the row. */
    public static DynamicObject row(String line) {
        String entity = line.split("\\s+", 2)[0];
        DynamicObject object = new DynamicObject(ORM.type(entity));
        // Both stay 0 when the line gives no parentid or seq.
        long parentId = 0L;
        int seq = 0;
        Matcher matcher = FIELD.matcher(line.substring(entity.length()));
        while (matcher.find()) {
            String name = matcher.group(1);
            // Strips one leading and one trailing quote, so an unquoted value is left as it is.
            String text = matcher.group(2).replaceAll("^\"|\"$", "");
            if ("parentid".equals(name)) {
                parentId = Long.parseLong(text);
            } else if ("seq".equals(name)) {
                seq = Integer.parseInt(text);
            } else {
                DynamicProperty field = object.getDataEntityType().getField(name);
                if (field == null) {
                    // An unknown field name stops the whole load, naming the entity and the field.
                    throw new IllegalArgumentException(entity + " has no field " + name);
                }
                object.set(name, value(field.getKind(), text));
            }
        }
        ORM.saveOne(object, parentId, seq);
        return object;
    }

    private static Object value(String kind, String text) {
        switch (kind) {
            case "long":
            case "ref":
                return Long.parseLong(text);
            case "int":
                return Integer.parseInt(text);
            case "decimal":
                return new BigDecimal(text);
            case "bool":
                // Only 1 and true count as true; anything else, TRUE included, is false.
                return "1".equals(text) || "true".equals(text);
            case "date":
                // yyyy-MM-dd is exactly 10 characters, so longer text is parsed as a Timestamp and
                // the rest as a java.sql.Date; text in neither format throws
                // IllegalArgumentException.
                return text.length() > 10 ? java.sql.Timestamp.valueOf(text) : java.sql.Date.valueOf(text);
            default:
                return text;
        }
    }
}
