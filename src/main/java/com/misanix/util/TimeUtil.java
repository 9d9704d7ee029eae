/*
 * Timing helpers: a stopwatch that measures seconds since it was created, a sleep that takes
 * seconds, and a polling wait. The wait asks a WaitListener repeatedly, sleeping between probes,
 * until the listener reports true or the probe budget runs out.
 */
package com.misanix.util;

public class TimeUtil {

    public static class Timer
    {
        /**
         * Set when the Timer is created and never reset.
         */
        long m_startTime= System.currentTimeMillis();
        
        public float getTime()
        {
            long diff = System.currentTimeMillis() - m_startTime;
            
            // Milliseconds are divided by 1000.0f to give fractional seconds, so 1500 ms gives
            // 1.5.
            return diff / 1000.0f;
        }
    }
    
    public static interface WaitListener
    {
        public boolean isConditionMet();
    }
    
    /**
     * Does a thread sleep for a certain period of time.
     * <P>
     * Catch an InterruptedException, which interrupts the sleep method. Normally leaving the sleep 
     * without delaying 'seconds' is unimportant.
     * <P>
     * The possibility of a 'CPU burn' while in a loop testing a condition is a real possibility.  By
     * waiting for a maximum time, a small pause occurs during the peek-loop, which gives the CPU
     * a nice short break.
     * 
     * @param seconds Sleep time, in seconds
     */
    public static void sleep( float seconds )
    {
        try
        {
            // The cast truncates to whole milliseconds, so 0.0005 seconds sleeps 0 ms.
            Thread.sleep( (int)(seconds * 1000) );
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt(); // keep interrupted state.
        }
    }

    public static boolean wait(WaitListener waiter, float totalSeconds )
    {
        // Waits of a second or more probe every 0.2 s, shorter ones every tenth of the total: 3 s
        // gives up to 15 sleeps, 0.5 s up to 10 sleeps of 0.05 s.
        final float DEFAULT_SINGLE_SLEEP_TIME = totalSeconds >= 1.0f ? 0.2f : totalSeconds/10;
        return wait( waiter, totalSeconds, DEFAULT_SINGLE_SLEEP_TIME );
    }

    /**
     * Issues a repeating request to a wait listener
     * until its condition is met or until a total time has elapsed.
     * @param waiter Listener to repeatedly question.
     * @param totalSeconds Total time to wait for the 'isConditionMet' condition to occur.
     * @param singleSleepTime
     *          Amount of time to wait between probes.  The total number of probes
     *          is limited to  totalSeconds/singleSleepTime.
     * 
     * @return True if the condition was met, or false if the total
     *         wait time has elapsed.
     */
    public static boolean wait(WaitListener waiter,
                 float totalSeconds,
                 float singleSleepTime )
    {
        // Number of probe iterations
        int maxWaitLoopCount = (int)(totalSeconds/singleSleepTime);
        
        // The condition is checked once before any sleep, so a condition already met returns at
        // once; a zero total allows no loops, leaving only this probe.
        boolean isConditionMet = waiter.isConditionMet();
            
        for( int x = 0; x < maxWaitLoopCount && isConditionMet == false; ++x )
        {
            // Waking up very often from 'sleep' has it benefits if the waiters requirement
            // is met. BUT-- if it never is met, then we are unnecessarily 'burning CPU'
            // while waiting for something that may not occur.
    
            TimeUtil.sleep( singleSleepTime );
            
            isConditionMet = waiter.isConditionMet();
        }
    
        // Time spent inside isConditionMet is not counted, so the real wait can run longer than
        // totalSeconds.
        return isConditionMet;
    }

}
