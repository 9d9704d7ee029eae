/*
 * Keeps a list of viewers and passes each event to all of them except the one that sent it, then
 * to the subclass hook doDispatchEvent unless the subject itself sent it.
 */
package com.misanix.util.suvi;

import com.misanix.util.logging.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public abstract class AbstractSubject {
    private static final Logger logger = LoggerFactory.instance().make();

    /**
     * Copy-on-write list lets viewers be added or removed while dispatchEvent is looping, without
     * a ConcurrentModificationException; that loop keeps seeing the list as it was when it began.
     */
    protected List<AbstractViewer> m_Viewers = new CopyOnWriteArrayList<AbstractViewer>();

    public void addViewer(AbstractViewer viewer) {
        m_Viewers.add(viewer);
    }

    public void removeViewer(AbstractViewer viewer) {
        m_Viewers.remove(viewer);
    }

    public void removeAllViewers() {
        m_Viewers.clear();
    }

    public void dispatchEvent(GuiEvent<? extends Enum> e) {
        // For updating all viewers!
        Object source = e.getSource();
        for (AbstractViewer viewer : m_Viewers) {
            if (source != viewer)
                viewer.doUpdate(e);
        }

        // For subclasses that want the events
        if (source != this) // ... but not when this is the source of the event!
            doDispatchEvent(e);
    }

    protected abstract void doDispatchEvent(GuiEvent<? extends Enum> e);

    public abstract String getName();
}
