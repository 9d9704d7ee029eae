/*
 * Receiver called by AbstractSubject.dispatchEvent for events it did not send.
 */
package com.misanix.util.suvi;

public interface AbstractViewer extends EventSender {
    boolean doUpdate(GuiEvent<? extends Enum> e);
}
