// Stand-in of the platform: an entity object backed by a map and typed by its entity.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;

/**
 * A ref field holds the id of the referenced row and reads as that row, loaded on first use; its
 * "&lt;field&gt;_id" reads the id. An entry field reads as a DynamicObjectCollection. A dotted path reads
 * through refs and entries (the first row of an entry). A flat row, as a query gives it, holds its
 * values under the names of the select list and resolves no ref.
 */
public class DynamicObject extends DataEntityBase {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final boolean flat;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DataEntityState dataEntityState;
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this(type, false);
    }

    public DynamicObject(DynamicObjectType type, boolean flat) {
        this.type = type;
        this.flat = flat;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        if (dataEntityState == null) {
            dataEntityState = new DataEntityState(this);
        }
        return dataEntityState;
    }

    public boolean isFlat() {
        return flat;
    }

    /** The object whose entry holds this row, or null. */
    public Object getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id instanceof Number ? ((Number) id).longValue() : id;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type != null && type.getProperties().containsKey(name);
    }

    public Object get(String name) {
        DynamicProperty field = flat || type == null ? null : type.getField(name);
        if (values.containsKey(name)) {
            Object value = values.get(name);
            if (field != null && field.isRef() && value != null && !(value instanceof DynamicObject)) {
                long id = toLong(value);
                DynamicObject ref = id == 0L ? null : ORM.loadById(field.getTarget(), id);
                if (ref != null) {
                    values.put(name, ref);
                }
                return ref;
            }
            if (value instanceof DynamicObjectCollection && field != null && field.isEntry()) {
                ((DynamicObjectCollection) value).setParent(this);
            }
            return value;
        }
        if (field != null) {
            if (field.isEntry()) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                rows.setParent(this);
                values.put(name, rows);
                return rows;
            }
            return null;
        }
        if (name.endsWith("_id") && !flat && type != null) {
            DynamicProperty ref = type.getField(name.substring(0, name.length() - 3));
            if (ref != null && ref.isRef()) {
                return refId(ref.getName());
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            DynamicProperty headField = flat || type == null ? null : type.getField(head);
            if ("id".equals(rest) && headField != null && headField.isRef()) {
                return refId(head);
            }
            Object value = get(head);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                value = rows.isEmpty() ? null : rows.get(0);
            }
            return value instanceof DynamicObject ? ((DynamicObject) value).get(rest) : null;
        }
        return null;
    }

    private Long refId(String refName) {
        Object value = values.get(refName);
        if (value == null) {
            return 0L;
        }
        return value instanceof DynamicObject ? toLong(((DynamicObject) value).getPkValue()) : toLong(value);
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && !flat && type != null) {
            DynamicProperty ref = type.getField(name.substring(0, name.length() - 3));
            if (ref != null && ref.isRef()) {
                values.put(ref.getName(), value);
                return;
            }
        }
        values.put(name, value);
    }

    /** The raw value as stored, a ref as its id or object. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public long getLong(String name) {
        DynamicProperty field = flat || type == null ? null : type.getField(name);
        if (field != null && field.isRef()) {
            return refId(name);
        }
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : new DynamicObjectCollection();
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date && !(value instanceof java.sql.Timestamp)
                && !(value instanceof java.sql.Date)) {
            return (Date) value;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        return new Date(java.sql.Date.valueOf(value.toString().trim().substring(0, 10)).getTime());
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
