// Stand-in of the platform: the primary key an entity object had when it was read from the store.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class PkSnapshotSet implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object pkValue;

    PkSnapshotSet(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String toString() {
        return "PkSnapshotSet{" + pkValue + '}';
    }
}
