// Stand-in of the platform: the state of an entity object, the snapshot of its primary key among it.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObject owner;
    private PkSnapshotSet pkSnapshotSet;

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    /** The snapshot set on this object, else the one of its own primary key, taken at the first request. */
    public PkSnapshotSet getPkSnapshotSet() {
        if (pkSnapshotSet == null) {
            pkSnapshotSet = new PkSnapshotSet(owner.getPkValue());
        }
        return pkSnapshotSet;
    }

    public void setPkSnapshotSet(PkSnapshotSet pkSnapshotSet) {
        this.pkSnapshotSet = pkSnapshotSet;
    }
}
