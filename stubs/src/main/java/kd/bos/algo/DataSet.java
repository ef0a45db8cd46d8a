// Stand-in of the platform: the rows of a query, read once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Unlike the platform's DataSet, an interface that also offers filter, join and groupBy, this stub
 * is a class over in-memory rows.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final Iterator<Row> rows;

    public DataSet(List<?> source) {
        List<Row> list = new ArrayList<>();
        for (Object each : source) {
            if (each instanceof DynamicObject) {
                Map<String, Object> values = new LinkedHashMap<>();
                ((DynamicObject) each).getValues().forEach((key, value) -> values.put(key.toLowerCase(), value));
                list.add(new Row(values));
            } else {
                @SuppressWarnings("unchecked")
                Map<String, Object> values = (Map<String, Object>) each;
                list.add(new Row(values));
            }
        }
        this.rows = list.iterator();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    @Override
    public void close() {
        // the rows are in memory: nothing to release
    }
}
