// Stand-in of the SDK: the extension point that validates the rows a roster operation would leave in effect.
package kd.sdk.wtc.wts.business.roster;

public interface RosterValidatorExtPlugin {

    /** Puts a message under file boid and "yyyy-MM-dd" into event.getResult() for each day that fails. */
    void onValidate(OnRosterValidatorEvent event);
}
