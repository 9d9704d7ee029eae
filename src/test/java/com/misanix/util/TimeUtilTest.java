/*
 * Times TimeUtil.wait and TimeUtil.sleep with TimeUtil.Timer, whose getTime counts seconds.
 */
package com.misanix.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class TimeUtilTest
{
    @Test
    public void waitReturnsOnceTheConditionIsMetOrFalseAfterItsTime()
    {
        final TimeUtil.Timer timer = new TimeUtil.Timer();
        assertTrue(TimeUtil.wait(() -> timer.getTime() >= 0.3f, 5));
        float met = timer.getTime();
        // The upper bound leaves slack for scheduling while showing that wait returns soon after
        // the condition turns true.
        assertTrue(met >= 0.3f && met < 1.5f);

        TimeUtil.Timer failing = new TimeUtil.Timer();
        assertFalse(TimeUtil.wait(() -> false, 0.5f));
        assertTrue(failing.getTime() >= 0.45f);
    }

    @Test
    public void sleepSleepsAndKeepsTheInterrupt()
    {
        TimeUtil.Timer timer = new TimeUtil.Timer();
        TimeUtil.sleep(0.2f);
        assertTrue(timer.getTime() >= 0.19f);

        Thread.currentThread().interrupt();
        TimeUtil.sleep(5);
        // Thread.interrupted confirms the flag survived the sleep and also clears it, so it does
        // not leak into later tests.
        assertTrue(Thread.interrupted());
    }
}
