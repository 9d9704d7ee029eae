/*
 * Event type for posted events, kept apart so AbstractSubjectManager can count and time them under
 * its post statistics.
 */
package com.misanix.util.suvi;

public class GuiPostEvent<R extends Enum> extends GuiEvent<R> {
    private static final long serialVersionUID = -7444519433842247001L;

    public GuiPostEvent(Class<? extends AbstractSubject> destination, EventSender source, R reason) {
        super(destination, source, reason);
    }

    @Override
    public String toString() {
        // Builds a multi-line CRLF report; the dispatch time is the age when toString is called,
        // not when the event was dispatched.
        String str = "Gui Post Event information: \r\n";
        str += "\t Destination: " + m_Destination.getName() + "\r\n";
        str += "\t Source: " + getSource() + "\r\n";
        str += "\t Reason: " + m_Reason + "\r\n";
        str += "\t Dispatch time: " + getDeltaTime();

        return str;
    }
}
