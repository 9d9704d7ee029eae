/*
 * Routes each incoming message to one of two subclass hooks, depending on whether it is a send or
 * a post message.
 */
package com.misanix.messagesystem;

public abstract class AbstractClient extends MessageClientBase {
    
    public abstract BasicMessage onSendMessage(BasicMessage msg);
    public abstract void onPostMessage(BasicMessage msg);
    
    public AbstractClient(String name) {
        super(name);
    }
    
    @Override
    public BasicMessage onMessage(BasicMessage msg) {
        if (msg.isSendMessage()) {
            return onSendMessage(msg);
        } else {
            onPostMessage(msg);
            // Post messages get no reply, so null is returned.
            return null;
        }
    }

}
