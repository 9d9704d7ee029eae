package com.misanix.util.concurrency;

import com.misanix.util.TimeUtil;
import com.misanix.util.logging.LoggerFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * A static wrapper class for java.util.concurrent.ExecutorService. Supports
 * invoking wrapper runnable that automatically sets a thread's name to make
 * debugging easier, and mantains a map of associated runnables --> threads.
 */
public class ThreadPoolUtil {
    //========================== Data Members
    /**
     * A map of runnables that are (or were) submitted to this thread pool
     * wrapper to their associated thread instances. Note that a Runnable that
     * completes is removed from this map.
     */
    private static HashMap<Runnable, Thread> m_runnableMap;

    /**
     * The ExecutorService we're wrapping
     */
    private static ExecutorService m_executor;

    //========================== Constructors
    /**
     * Static initializer
     */
    static {
        // reset() must not log here: the logger field is declared after this block, so it is still
        // null while the block runs.
        reset();
    }

    //========================== Public methods
    /**
     * Run a runnable in this thread pool. Runnables are not allowed the
     * "two equals running instances"(!). This is because the ThreadPoolUtil
     * uses equals() to lookup the running thread from the specified Runnable
     * instance. The actual handling of this is done by a wrapper runnable that
     * also sets the thread's name so debugging is easier (can see when thread
     * was started from the thread pool).
     *
     * @param name     The name given to the pooled thread
     * @param runnable The Runnable to run
     * @return Returns the same runnable once it has been started, or null if an
     *         equal runnable is already running or the wait was interrupted.
     */
    static public Runnable invoke(String name, Runnable runnable) {
        // Runnables are matched with equals() and hashCode(), so a second equal instance is
        // refused while the first is still in the map.
        if (isRunning(runnable)) {
            // This Throwable is never thrown; it only records the caller's stack for the log
            // entry.
            Throwable callstack = new Throwable();
            callstack.fillInStackTrace();
            logger.fatal("invoke() may not be run with two equal Runnable instances!", callstack);
            return null;
        }

        NamedThreadRunnableWrapper wrapperRunnable = new NamedThreadRunnableWrapper(name, runnable);
        try {
            m_executor.submit(wrapperRunnable);
            // Returns once the wrapper has registered the runnable and released the semaphore, or
            // after the 10 second limit in waitForStart(), whichever comes first.
            wrapperRunnable.waitForStart();
        } catch (InterruptedException e) {
            logger.error("invoke() interrupted while waiting for runnable to launch.", e);

            // Null tells the caller the wait was interrupted; the wrapper is already submitted and
            // may still run.
            runnable = null;
        }

        return runnable;
    }

    /**
     * Get the thread associated with the specified runnable.  This only applies
     * to threads managed by invoke().
     *
     * @param runnable The Runnable to lookup
     *
     * @return Returns the associated threads, or null if the runnable is not running.
     */
    public static Thread getThread(Runnable runnable) {
        Thread thread;

        synchronized (m_runnableMap) {
            thread = m_runnableMap.get(runnable);
        }

        return thread;
    }

    /**
     * Tests if the specified is actually running or not.
     *
     * @param runnable The Runnable to lookup
     *
     * @return Returns true if the specified is running.
     */
    static public boolean isRunning(Runnable runnable) {
        boolean containsKey;

        synchronized (m_runnableMap) {
            containsKey = m_runnableMap.containsKey(runnable);
        }

        return containsKey;
    }

    /**
     * How many runnable's are currently running in this ThreadPoolUtil?
     *
     * @return The number of running runnables.
     */
    static public int getRunningCount() {
        int size;

        synchronized (m_runnableMap) {
            size = m_runnableMap.size();
        }

        return size;
    }

    /**
     * Join on a specific runnable and wait for no more than specified time.
     *
     * @param runnable    The Runnable to lookup
     * @param maxWaitTime The max amount of time to wait
     * @return Returns true if thread terminated before maxWaitTime elapsed.
     */
    static public boolean join(final Runnable runnable, float maxWaitTime) {
        TimeUtil.WaitListener terminationListener = new TimeUtil.WaitListener() {
            public boolean isConditionMet() {
                return !isRunning(runnable);
            }
        };

        // A zero wait means practically forever; see fixTime().
        return TimeUtil.wait(terminationListener, fixTime(maxWaitTime));
    }

    /**
     * Join on all runnables and wait for no more than specified time.
     *
     * @param maxWaitTime The time to wait
     * @return Returns true if thread terminated before maxWaitTime elapsed.
     */
    static public boolean join(float maxWaitTime) {
        return TimeUtil.wait(
                new TimeUtil.WaitListener() {
                    public boolean isConditionMet() {
                        return (getRunningCount() == 0);
                    }
                },
                fixTime(maxWaitTime));
    }

    /**
     * Interrupt all currently running threads.
     */
    static public void interrupt() {
        // Only threads registered at this moment are interrupted; a wrapper that is finishing
        // blocks on its remove until the loop ends.
        synchronized (m_runnableMap) {
            // For each runnable ...
            for (Thread thread : m_runnableMap.values()) {
                // Fire event to interrupt
                thread.interrupt();
            }
        }
    }

    /**
     * Interrupt the specified running runnable
     *
     * @param runnable The Runnable to interrupt
     */
    static public void interrupt(Runnable runnable) {
        synchronized (m_runnableMap) {
            Thread thread = m_runnableMap.get(runnable);

            if (thread != null) {
                // Fire event to interrupt
                thread.interrupt();
            }
        }
    }

    /**
     * Shuts down the pool and waits for its threads to terminate, then returns.
     *
     * @param timeout the amount of time in seconds to wait for termination
     * @return true if the shutdown was graceful, false otherwise
     * @throws InterruptedException if interrupted while waiting for termination
     */
    public static boolean shutdown(float timeout) throws InterruptedException {
        // Running runnables are not interrupted; later invoke() calls are rejected by the executor
        // until reset() installs a new one.
        m_executor.shutdown();
        // Seconds become milliseconds with truncation: 2.5 gives 2500, 0.0004 gives 0. A product
        // above Integer.MAX_VALUE converts to Integer.MAX_VALUE, so the wait caps at about 24.8
        // days.
        return m_executor.awaitTermination((int) (timeout * 1000), TimeUnit.MILLISECONDS);
    }

    /**
     * Hard shutdown of the thread pool
     */
    public static void shutdownNow() {
        // Null only on the first reset() call from the static initializer.
        if (m_executor != null) {
            m_executor.shutdownNow();
        }
    }

    /**
     * Reset ThreadPoolUtil to default state, removes all thread info from
     * current state.
     */
    static public void reset() {
        shutdownNow();

        // Wrappers still running from the old executor read m_runnableMap when they finish, so
        // their remove() acts on this new map.
        m_runnableMap = new HashMap<Runnable, Thread>();
        m_executor = Executors.newCachedThreadPool();
    }

    /**
     * Create a named executor that runs its jobs one at a time on a pooled thread.
     */
    public static Executor createSingleThreadExecutor(String name) {
        return new SingleThreadExecutor(name);
    }

    //========================== Private methods
    /**
     * Ensure TimeUtil.wait() can always time out; a zero time is replaced by a very long one.
     */
    private static float fixTime(float maxWaitTime) {
        // Only exactly zero is replaced; negative values pass through unchanged. 3600 * 24 * 364 =
        // 31,449,600, which is 364 days counted in seconds.
        if (maxWaitTime == 0) {
            maxWaitTime = 3600 * 24 * 364;
        }

        return maxWaitTime;
    }

    //========================== Private classes
    /**
     * Single thread version of the executor
     */
    private static class SingleThreadExecutor implements Executor, Runnable {
        /**
         * Jobs run in FIFO order on at most one pooled thread at a time: this object is the
         * invoke() key, and with no equals() override only it equals itself.
         */
        private String              m_name;
        private LinkedList<Runnable> m_jobList;
        /** Set under the m_jobList lock by a worker that found the queue empty and is leaving. */
        private boolean             m_leaving;

        public SingleThreadExecutor(String name) {
            m_name    = name;
            m_jobList = new LinkedList<Runnable>();
        }

        public void execute(Runnable command) {
            synchronized (m_jobList) {
                m_jobList.addLast(command);

                // A worker that is leaving stays registered until its wrapper ends; wait for that,
                // so this command gets a worker of its own.
                if (m_leaving) {
                    while (ThreadPoolUtil.isRunning(this)) {
                        Thread.yield();
                    }
                    m_leaving = false;
                }

                // invoke() blocks until the wrapper registers this object, and run() cannot take
                // the lock meanwhile, so a concurrent execute() sees it running and does not start
                // a second worker.
                if (!ThreadPoolUtil.isRunning(this)) {
                    ThreadPoolUtil.invoke(m_name, this);
                }
            }
        }

        public void run() {
            while (true) {
                Runnable command = null;

                // The lock covers only the dequeue, so commands run unlocked and execute() can
                // enqueue meanwhile.
                synchronized (m_jobList) {
                    if (m_jobList.size() > 0) {
                        command = m_jobList.removeFirst();
                    } else {
                        // Queue drained: this worker ends and the next execute() starts a new one.
                        m_leaving = true;
                        return;
                    }
                }

                // addLast() accepts null, so a queued null command is skipped here.
                if (command != null) {
                    // An exception here leaves run(); the wrapper logs it, and any queued jobs
                    // wait for the next execute().
                    command.run();
                }
            }
        }
    }

    /**
     * This shim class allows us to set thread names when executing a
     * Runnable from this thread pool, so that its easier to debug
     * code. It also releases the creating thread when the actual runnable
     * calls run().
     */
    private static class NamedThreadRunnableWrapper implements Runnable {
        private String   m_name;
        private Runnable m_runnable;
        private Semaphore m_startedSemaphore;

        public NamedThreadRunnableWrapper(String name, Runnable runnable) {
            m_name      = name;
            m_runnable  = runnable;
            // No permits until run() releases one, so waitForStart() blocks until then.
            m_startedSemaphore = new Semaphore(0);
        }

        public void waitForStart() throws InterruptedException {
            // Wait for thread to start before we do anything
            m_startedSemaphore.tryAcquire(10, TimeUnit.SECONDS);
        }

        public void run() {
            Thread me = Thread.currentThread();

            // Thread is about to start
            synchronized (m_runnableMap) {
                // Registered before the semaphore is released, so isRunning() is already true when
                // invoke() returns normally.
                m_runnableMap.put(m_runnable, me);
            }

            // Sets thread name in the new thread pool
            me.setName("FromPool: " + m_name);

            // Release the creating thread so it can finish
            m_startedSemaphore.release();

            // Run the runnable
            try {
                // Catching Throwable ensures the name reset and map removal below always run.
                m_runnable.run();
            } catch (Throwable e) {
                // Log anything the runnable throws so the pooled thread carries on
                logger.fatal("Thread '" + m_name +"' crashed!", e);
            }

            // Set thread name back to default
            me.setName("PoolCached");

            // Runnable finished, forget its thread
            synchronized (m_runnableMap) {
                // Removed by equals(), so an equal runnable can be invoked again from here on.
                m_runnableMap.remove(m_runnable);
            }
        }
    }

    //========================== Data Members
    private static Logger logger = LoggerFactory.instance().make();
}
