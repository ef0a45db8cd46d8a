// Stand-in of the platform: a list of entity objects, the rows of an entry or of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObject parent;

    public DynamicObjectCollection() {
        super();
    }

    public DynamicObjectCollection(Collection<DynamicObject> rows) {
        super(rows);
    }

    /** The object whose entry this is; its rows get it as their parent. */
    void setParent(DynamicObject owner) {
        parent = owner;
        for (DynamicObject row : this) {
            row.setParent(owner);
        }
    }

    @Override
    public boolean add(DynamicObject row) {
        if (parent != null && row != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }
}
