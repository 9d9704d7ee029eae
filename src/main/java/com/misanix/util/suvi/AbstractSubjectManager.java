/*
 * Keeps one subject per class and routes events to them: postEvent builds or takes a GuiEvent and
 * hands delivery to a thread pool task, which looks up the destination subject by class and calls
 * its dispatchEvent. While m_DebugLifecycle is set, each dispatched send or post event adds one to
 * a counter and its age in milliseconds to a total. shutDown detaches every subject's viewers,
 * empties the registry and logs those totals with averages.
 */
package com.misanix.util.suvi;

import com.misanix.util.MathUtils;
import com.misanix.util.concurrency.ThreadPoolUtil;
import com.misanix.util.logging.LoggerFactory;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public abstract class AbstractSubjectManager<R extends Enum> {
    private static final Logger logger = LoggerFactory.instance().make();

    /**
     * Keyed by each subject's exact runtime class, so a second subject of the same class replaces
     * the first, and a lookup by a superclass finds nothing.
     */
    private final Map<Class<? extends AbstractSubject>, AbstractSubject> m_Subjects;

    private boolean m_DebugLifecycle = true;
    private final AtomicInteger m_NumPostEventsDispatched = new AtomicInteger();
    private final AtomicInteger m_NumSendEventsDispatched = new AtomicInteger();
    private final AtomicLong m_PostTotalDispatchTime = new AtomicLong();
    private final AtomicLong m_SendTotalDispatchTime = new AtomicLong();

    protected AbstractSubjectManager() {
        m_Subjects = new ConcurrentHashMap<Class<? extends AbstractSubject>, AbstractSubject>();
    }

    public void shutDown() {
        Collection<AbstractSubject> c = m_Subjects.values();

        for (AbstractSubject s : c)
            s.removeAllViewers();

        m_Subjects.clear();

        if (m_DebugLifecycle) {
            synchronized (Logger.getRootLogger()) { // Keeps the statistics lines together in the log
                logger.info("Send-messages, total number dispatched: " + m_NumSendEventsDispatched);
                logger.info("Send-messages, total time dispatched: " + m_SendTotalDispatchTime);
                // Logged only for a nonzero count, which avoids dividing by zero; e.g. 4 send
                // events totalling 10 ms log 2.5.
                if (m_NumSendEventsDispatched.get() > 0)
                    logger.info("Send-messages, average time dispatched: " +
                            MathUtils.round((double) m_SendTotalDispatchTime.get() / m_NumSendEventsDispatched.get(), 2));

                logger.info("Post-messages, total number dispatched: " + m_NumPostEventsDispatched);
                logger.info("Post-messages, total time dispatched: " + m_PostTotalDispatchTime);
                if (m_NumPostEventsDispatched.get() > 0)
                    logger.info("Post-messages, average time dispatched: " +
                            MathUtils.round((double) m_PostTotalDispatchTime.get() / m_NumPostEventsDispatched.get(), 2));
            }
        }
    }

    public abstract String getName();

    public <T extends AbstractSubject> void registerSubject(T subject) {
        m_Subjects.put(subject.getClass(), subject);
    }

    public <T extends AbstractSubject> T getSubject(Class<T> subject) {
        return subject.cast(m_Subjects.get(subject));
    }

    public void postEvent(Class<? extends AbstractSubject> subject, EventSender source, R reason) {
        GuiEvent<R> event = new GuiPostEvent<R>(subject, source, reason);
        postEvent(event);
    }

    public void postEvent(final GuiEvent<R> event) {
        // Delivery happens later on a pool thread, so postEvent returns before any subject or
        // viewer has handled the event.
        ThreadPoolUtil.invoke("AbstractDispatcher", new Runnable() {
            @Override
            public void run() {
                dispatchEvent(event);
            }
        });
    }

    private void dispatchEvent(GuiEvent<R> event) {
        AbstractSubject subjectDestination = m_Subjects.get(event.getDestination());

        // An event for an unregistered destination is dropped without notice, yet it is still
        // counted in the statistics below.
        if (subjectDestination != null)
            subjectDestination.dispatchEvent(event);

        if (m_DebugLifecycle) {
            // The added time runs from event construction, so it includes time spent waiting in
            // the pool as well as delivery.
            if (event instanceof GuiSendEvent) {
                m_NumSendEventsDispatched.incrementAndGet();
                m_SendTotalDispatchTime.addAndGet(event.getDeltaTime());
            } else if (event instanceof GuiPostEvent) {
                m_NumPostEventsDispatched.incrementAndGet();
                m_PostTotalDispatchTime.addAndGet(event.getDeltaTime());
            }
        }
    }
}
