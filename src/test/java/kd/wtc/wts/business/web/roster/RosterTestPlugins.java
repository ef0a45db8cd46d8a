/*
 * Test implementation of the roster validator, validator-plugin and after-generation extension
 * points, where every callback hands off to a static field. The file-based onValidate returns ext
 * as it stands. The event overloads call hours or afterGen when they are set. The nested Second
 * returns secondExt, so two validator extensions answer in the same run. These fields are shared
 * static state: a test that sets one relies on off() in tearDown to clear it.
 */
package kd.wtc.wts.business.web.roster;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.function.Consumer;

import kd.sdk.wtc.wts.business.roster.OnRosterAfterGenDataEvent;
import kd.sdk.wtc.wts.business.roster.OnRosterValidatorEvent;
import kd.sdk.wtc.wts.business.roster.RosterAfterGenDataExtPlugin;
import kd.sdk.wtc.wts.business.roster.RosterValidatorExt;
import kd.sdk.wtc.wts.business.roster.RosterValidatorExtPlugin;

/**
 * The extension plugins of the tests, registered in META-INF/services; each acts only while a test has
 * switched it on through its static field (null: off).
 */
public class RosterTestPlugins implements RosterValidatorExt, RosterValidatorExtPlugin, RosterAfterGenDataExtPlugin {
    /**
     * Shape is file boid, then day string, then roster type key, then message, e.g. 1001 ->
     * "2026-01-05" -> "plan" -> "A".
     */
    static Map<Long, Map<String, Map<String, String>>> ext;
    static Map<Long, Map<String, Map<String, String>>> secondExt;
    static Consumer<OnRosterValidatorEvent> hours;
    static Consumer<OnRosterAfterGenDataEvent> afterGen;

    static void off() {
        ext = null;
        secondExt = null;
        hours = null;
        afterGen = null;
    }

    @Override
    public Map<Long, Map<String, Map<String, String>>> onValidate(Collection<Long> attFileBoIds, Date startDate, Date endDate) {
        return ext;
    }

    @Override
    public void onValidate(OnRosterValidatorEvent event) {
        if (hours != null) {
            hours.accept(event);
        }
    }

    @Override
    public void afterGenData(OnRosterAfterGenDataEvent event) {
        if (afterGen != null) {
            afterGen.accept(event);
        }
    }

    /** A second RosterValidatorExt, for the merge of several plugins' messages. */
    public static class Second implements RosterValidatorExt {
        @Override
        public Map<Long, Map<String, Map<String, String>>> onValidate(Collection<Long> attFileBoIds, Date startDate, Date endDate) {
            return secondExt;
        }
    }
}
