// Stand-in of the platform: a field of an entity as read from the metadata files.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    /** text, long, int, decimal, bool, date, ref, combo or entry. */
    private final String kind;
    /** The referenced entity of a ref, the entry entity of an entry. */
    private final String target;
    private final String column;
    private final String label;

    public DynamicProperty(String name, String kind, String target, String column, String label) {
        this.name = name;
        this.kind = kind;
        this.target = target;
        this.column = column == null ? "f" + name : column;
        this.label = label;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return label == null ? null : new LocaleString(label);
    }

    public String getKind() {
        return kind;
    }

    public String getTarget() {
        return target;
    }

    public String getColumn() {
        return column;
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }

    public boolean isEntry() {
        return "entry".equals(kind);
    }
}
