/*
 * Checks that an event posted through the manager reaches every viewer of the subject except its
 * sender, on a pool thread, and then the subject's own dispatch. It also checks that after
 * shutDown the manager no longer knows the subject.
 */
package com.misanix.util.suvi;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SubjectManagerTest
{
    enum Reason { CHANGED }

    /**
     * Shared by all callbacks; delivery is asynchronous, so the test reads it with timeouts.
     */
    static final LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<String>();

    static class Subject extends AbstractSubject
    {
        protected void doDispatchEvent(GuiEvent<? extends Enum> e)
        {
            seen.add("subject " + e.getReason());
        }

        public String getName()
        {
            return "subject";
        }
    }

    static class Viewer implements AbstractViewer
    {
        final String name;

        Viewer(String name)
        {
            this.name = name;
        }

        public boolean doUpdate(GuiEvent<? extends Enum> e)
        {
            seen.add(name + " " + e.getReason() + " on " + Thread.currentThread().getName());
            return true;
        }
    }

    static class Manager extends AbstractSubjectManager<Reason>
    {
        public String getName()
        {
            return "manager";
        }
    }

    @Test
    public void postedEventReachesViewersButNotItsSender() throws Exception
    {
        Manager manager = new Manager();
        Subject subject = new Subject();
        Viewer sender = new Viewer("sender");
        subject.addViewer(sender);
        subject.addViewer(new Viewer("other"));
        manager.registerSubject(subject);
        assertSame(subject, manager.getSubject(Subject.class));

        manager.postEvent(Subject.class, sender, Reason.CHANGED);
        // The viewers come first, on the pool thread named here, then the subject. The 200 ms poll
        // shows there is no third event, so the sender was skipped.
        assertEquals("other CHANGED on FromPool: AbstractDispatcher", seen.poll(5, TimeUnit.SECONDS));
        assertEquals("subject CHANGED", seen.poll(5, TimeUnit.SECONDS));
        assertNull(seen.poll(200, TimeUnit.MILLISECONDS));

        manager.shutDown();
        assertNull(manager.getSubject(Subject.class));
        // After shutDown a direct dispatch still runs doDispatchEvent at once but reaches no
        // viewer, so the queue holds only that one entry.
        subject.dispatchEvent(new GuiSendEvent<Reason>(Subject.class, new Viewer("x"), Reason.CHANGED));
        assertEquals("[subject CHANGED]", seen.toString());
    }
}
