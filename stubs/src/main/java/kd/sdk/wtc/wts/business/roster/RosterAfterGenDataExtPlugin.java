// Stand-in of the SDK: the extension point called after roster rows are generated, before they are validated.
package kd.sdk.wtc.wts.business.roster;

public interface RosterAfterGenDataExtPlugin {

    /** May change the event's rows in place. */
    void afterGenData(OnRosterAfterGenDataEvent event);
}
