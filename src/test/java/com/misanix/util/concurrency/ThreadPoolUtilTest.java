/*
 * Exercises ThreadPoolUtil's invoke, join, interrupt, isRunning and getThread, all keyed by the
 * runnable itself, and its single-thread executor. While one Sleeper runs, a second, equal one is
 * refused. Pool threads carry a "FromPool: " prefix before the given name. The executor tests
 * check that jobs run in order on one thread, and that a job is still run when it arrives just as
 * the previous worker finishes.
 */
package com.misanix.util.concurrency;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolUtilTest
{
    /** Runs until interrupted; all instances are equal. */
    static class Sleeper implements Runnable
    {
        /**
         * Volatile so the test thread sees the flag that the pool thread set, once join has
         * returned.
         */
        volatile boolean interrupted;

        public void run()
        {
            try
            {
                Thread.sleep(30000);
            } catch (InterruptedException e)
            {
                interrupted = true;
            }
        }

        public boolean equals(Object o)
        {
            return o instanceof Sleeper;
        }

        public int hashCode()
        {
            return 1;
        }
    }

    @Test
    public void invokeRunsOnANamedThreadUntilInterrupted()
    {
        Sleeper sleeper = new Sleeper();
        assertSame(sleeper, ThreadPoolUtil.invoke("sleeper", sleeper));
        assertTrue(ThreadPoolUtil.isRunning(sleeper));
        assertEquals("FromPool: sleeper", ThreadPoolUtil.getThread(sleeper).getName());
        // A new but equal Sleeper is refused with null while the first one still runs.
        assertNull(ThreadPoolUtil.invoke("again", new Sleeper()));

        // The Sleeper is still sleeping, so a 0.2 s join times out with false.
        assertFalse(ThreadPoolUtil.join(sleeper, 0.2f));
        ThreadPoolUtil.interrupt(sleeper);
        assertTrue(ThreadPoolUtil.join(sleeper, 5));
        assertTrue(sleeper.interrupted);
        assertFalse(ThreadPoolUtil.isRunning(sleeper));
        // Once the run has ended the runnable is no longer tracked.
        assertNull(ThreadPoolUtil.getThread(sleeper));
    }

    @Test
    public void singleThreadExecutorRunsJobsInOrderOnOneNamedThread() throws Exception
    {
        Executor executor = ThreadPoolUtil.createSingleThreadExecutor("worker");
        final List<String> runs = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(5);
        for (int i = 0; i < 5; i++)
        {
            final int n = i;
            executor.execute(() -> {
                runs.add(n + " " + Thread.currentThread().getName());
                done.countDown();
            });
        }
        // Waits for all five jobs before checking their order; the list is synchronized because
        // the pool thread writes it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("[0 FromPool: worker, 1 FromPool: worker, 2 FromPool: worker, 3 FromPool: worker, "
                + "4 FromPool: worker]", runs.toString());
    }

    @Test
    public void singleThreadExecutorRunsAJobGivenAsItsLastWorkerLeaves() throws Exception
    {
        Executor executor = ThreadPoolUtil.createSingleThreadExecutor("relay");
        // Each job is handed in only after the previous one has finished, so its worker may be
        // leaving just then; any job lost in that gap fails its 2 s await, and 2000 rounds make
        // that timing likely to occur.
        for (int i = 0; i < 2000; i++)
        {
            CountDownLatch done = new CountDownLatch(1);
            executor.execute(done::countDown);
            assertTrue("job " + i, done.await(2, TimeUnit.SECONDS));
        }
    }
}
