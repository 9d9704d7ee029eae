/*
 * Event type that AbstractSubjectManager counts and times under its send statistics; apart from
 * that and its header it behaves like GuiPostEvent.
 */
package com.misanix.util.suvi;

public class GuiSendEvent<R extends Enum> extends GuiEvent<R> {
    private static final long serialVersionUID = -1544908220048580085L;

    public GuiSendEvent(Class<? extends AbstractSubject> destination, EventSender source, R reason) {
        super(destination, source, reason);
    }

    @Override
    public String toString() {
        // Same report layout as GuiPostEvent; a null destination makes getName throw
        // NullPointerException, unlike the base toString.
        String str = "Gui Send Event information: \r\n";
        str += "\t Destination: " + m_Destination.getName() + "\r\n";
        str += "\t Source: " + getSource() + "\r\n";
        str += "\t Reason: " + m_Reason + "\r\n";
        str += "\t Dispatch time: " + getDeltaTime();

        return str;
    }
}
