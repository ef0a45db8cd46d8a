// Stand-in of the platform: entity metadata, read from the text file of each owner.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ComboProp;

/**
 * The entities of an owner (the part of the name before the first '_') stand in the resource
 * metadata/&lt;owner&gt;.txt. A line that starts in column one names an entity, followed by "his" for a
 * history entity; each indented line is a field: name, kind (text, long, int, decimal, bool, date,
 * ref, combo, entry), then for ref and entry the target entity, and the options column=&lt;column&gt;,
 * items=&lt;value&gt;:&lt;label&gt;,... (combo) and label=&lt;display name&gt; (the rest of the line).
 */
public class EntityMetadataCache {
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static DynamicObjectType getDataEntityType(String entityName) {
        DynamicObjectType type = TYPES.get(entityName);
        if (type == null) {
            String owner = entityName.contains("_") ? entityName.substring(0, entityName.indexOf('_')) : entityName;
            loadOwner(owner);
            type = TYPES.get(entityName);
            if (type == null) {
                throw new IllegalArgumentException("No metadata for entity " + entityName);
            }
        }
        return type;
    }

    private static synchronized void loadOwner(String owner) {
        String resource = "metadata/" + owner + ".txt";
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            DynamicObjectType current = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                    continue;
                }
                if (!Character.isWhitespace(line.charAt(0))) {
                    String[] words = line.trim().split("\\s+");
                    current = new DynamicObjectType(words[0], words.length > 1 && "his".equals(words[1]));
                    TYPES.put(current.getName(), current);
                } else if (current != null) {
                    current.addField(parseField(line.trim()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    private static DynamicProperty parseField(String line) {
        String label = null;
        int labelAt = line.indexOf("label=");
        if (labelAt >= 0) {
            label = line.substring(labelAt + "label=".length()).trim();
            line = line.substring(0, labelAt).trim();
        }
        String[] words = line.split("\\s+");
        String name = words[0];
        String kind = words[1];
        String target = null;
        String column = null;
        Map<String, String> items = new LinkedHashMap<>();
        for (int i = 2; i < words.length; i++) {
            if (words[i].startsWith("column=")) {
                column = words[i].substring("column=".length());
            } else if (words[i].startsWith("items=")) {
                for (String item : words[i].substring("items=".length()).split(",")) {
                    String[] pair = item.split(":", 2);
                    items.put(pair[0], pair.length > 1 ? pair[1] : pair[0]);
                }
            } else {
                target = words[i];
            }
        }
        if ("combo".equals(kind)) {
            return new ComboProp(name, column, label, items);
        }
        return new DynamicProperty(name, kind, target, column, label);
    }
}
