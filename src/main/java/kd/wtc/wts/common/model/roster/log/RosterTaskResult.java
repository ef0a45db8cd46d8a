package kd.wtc.wts.common.model.roster.log;

import java.util.List;
import java.util.stream.Collectors;

/**
 * What one chunk of a roster task did: all and failed attendance files (boids) and persons.
 */
public class RosterTaskResult {
    private List<Long> allAttFileBoIds;
    private List<Long> failFileBoIds;
    private List<Long> allPersonIds;
    private List<Long> failPersonIds;

    public RosterTaskResult(List<Long> allAttFileBoIds, List<Long> failFileBoIds, List<Long> allPersonIds,
                            List<Long> failPersonIds) {
        this.allAttFileBoIds = allAttFileBoIds;
        this.failFileBoIds = failFileBoIds;
        this.allPersonIds = allPersonIds;
        this.failPersonIds = failPersonIds;
    }

    /** Counts each file and person once; the given lists are left as they are. */
    public void distinct() {
        allAttFileBoIds = allAttFileBoIds.stream().distinct().collect(Collectors.toList());
        failFileBoIds = failFileBoIds.stream().distinct().collect(Collectors.toList());
        allPersonIds = allPersonIds.stream().distinct().collect(Collectors.toList());
        failPersonIds = failPersonIds.stream().distinct().collect(Collectors.toList());
    }

    public List<Long> getAllAttFileBoIds() {
        return allAttFileBoIds;
    }

    public List<Long> getFailFileBoIds() {
        return failFileBoIds;
    }

    public List<Long> getAllPersonIds() {
        return allPersonIds;
    }

    public List<Long> getFailPersonIds() {
        return failPersonIds;
    }
}
