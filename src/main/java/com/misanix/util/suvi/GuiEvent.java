/*
 * Base AWT event for this framework, carrying the destination subject class, an enum reason and an
 * optional user object, and stamping its creation time so its age at dispatch can be measured.
 */
package com.misanix.util.suvi;

import java.awt.AWTEvent;

abstract public class GuiEvent<R extends Enum> extends AWTEvent {
    private static final long serialVersionUID = -7336292573930053184L;

    protected Class<? extends AbstractSubject> m_Destination;
    protected R m_Reason;
    /**
     * Left null by the constructor; callers attach data with setUserObject after creating the
     * event.
     */
    protected Object m_UserObject;

    protected final long m_TimeInitialized = System.currentTimeMillis();

    public GuiEvent(Class<? extends AbstractSubject> destination, EventSender source, R reason) {
        // AWT id is the reason ordinal plus RESERVED_ID_MAX (1999), e.g. ordinal 3 gives 2002. A
        // null reason throws NullPointerException, and AWTEvent rejects a null source.
        super(source, reason.ordinal() + RESERVED_ID_MAX);
        m_Destination = destination;
        m_Reason = reason;
        m_UserObject = null;
    }

    public Class<? extends AbstractSubject> getDestination() {
        return m_Destination;
    }

    public R getReason() {
        return m_Reason;
    }

    public void setUserObject(Object object) {
        m_UserObject = object;
    }

    public Object getUserObject() {
        return m_UserObject;
    }

    @Override
    public String toString() {
        return m_Destination + " " + m_Reason;
    }

    public int getDeltaTime() {
        // Age in milliseconds since construction, narrowed to int, which holds up to 2147483647
        // ms, about 24.8 days.
        return (int) (System.currentTimeMillis() - m_TimeInitialized);
    }
}
