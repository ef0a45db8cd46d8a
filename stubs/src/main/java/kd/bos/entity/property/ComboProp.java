// Stand-in of the platform: a combo field, text with items of value and label.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private final Map<String, String> items;

    public ComboProp(String name, String column, String label, Map<String, String> items) {
        super(name, "combo", null, column, label);
        this.items = items;
    }

    /** The label of the item with this value, or null. */
    public String getItemByName(String value) {
        return items.get(value);
    }
}
