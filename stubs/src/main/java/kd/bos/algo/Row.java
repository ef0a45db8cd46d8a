// Stand-in of the platform: one row of a DataSet.
package kd.bos.algo;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column.toLowerCase());
    }

    public Long getLong(String column) {
        Object value = get(column);
        return value == null ? null : DynamicObject.toLong(value);
    }

    public Integer getInteger(String column) {
        Object value = get(column);
        return value == null ? null : (int) DynamicObject.toLong(value);
    }

    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    public Date getDate(String column) {
        return DynamicObject.toDate(get(column));
    }

    public Boolean getBoolean(String column) {
        Object value = get(column);
        return value == null ? null : value instanceof Boolean ? (Boolean) value : "1".equals(value.toString());
    }
}
