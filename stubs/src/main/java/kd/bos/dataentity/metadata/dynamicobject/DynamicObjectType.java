// Stand-in of the platform: the type of an entity, with its fields, read from the metadata files.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    /** A history entity: a saved row with boid 0 takes its own id as boid. */
    private final boolean history;
    private final Map<String, DynamicProperty> fields = new LinkedHashMap<>();
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, boolean history) {
        this.name = name;
        this.history = history;
        addField(new DynamicProperty("id", "long", null, null, null));
    }

    public void addField(DynamicProperty field) {
        fields.put(field.getName(), field);
        properties.put(field.getName(), field);
        if (field.isRef()) {
            properties.put(field.getName() + "_id", new DynamicProperty(field.getName() + "_id", "long", null,
                    field.getColumn(), null));
        }
    }

    public String getName() {
        return name;
    }

    public boolean isHistory() {
        return history;
    }

    public String getTableName() {
        return "t_" + name;
    }

    /** Every property by name, the companion "<ref>_id" of each ref included. */
    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }

    public DynamicProperty getField(String fieldName) {
        return fields.get(fieldName);
    }

    public Collection<DynamicProperty> getFields() {
        return fields.values();
    }
}
