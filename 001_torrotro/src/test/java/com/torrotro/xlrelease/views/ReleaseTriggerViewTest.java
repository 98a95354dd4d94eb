/*
 * Checks which periodicity strings ReleaseTriggerView accepts for each poll type by filling its
 * property map and calling hasValidPeriodicity.
 */
package com.torrotro.xlrelease.views;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The periodicity that a trigger is accepted with: whole seconds above zero, or a cron expression
 * (seconds first) for the CRON poll type.
 */
public class ReleaseTriggerViewTest {

    /**
     * Each case builds a new view, so no value from an earlier case stays in its properties.
     */
    private static boolean valid(String pollType, String periodicity) {
        ReleaseTriggerView view = new ReleaseTriggerView();
        view.getProperties().put("pollType", pollType);
        view.getProperties().put("periodicity", periodicity);
        return view.hasValidPeriodicity();
    }

    @Test
    public void periodicityFitsThePollType() {
        assertEquals(true, valid(null, "60"));
        assertEquals(true, valid("REPEAT", "1"));
        assertEquals(false, valid("REPEAT", "0"));
        assertEquals(false, valid("REPEAT", "-5"));
        // Under REPEAT, a cron expression fails, and so do null, zero and negative counts.
        assertEquals(false, valid("REPEAT", "0 0 * * * *"));
        assertEquals(false, valid("REPEAT", null));
        assertEquals(true, valid("CRON", "0 */5 * * * *"));
        assertEquals(false, valid("CRON", "60"));
    }
}
