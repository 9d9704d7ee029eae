/*
 * Contract for a named, numbered message endpoint that registers with a server, handles incoming
 * messages and sends requests with an optional timeout.
 */
package com.misanix.messagesystem;

public interface MessageClient {
         
    BasicMessage onMessage(final BasicMessage msg);
    BasicMessage sendMessage(final BasicMessage request);
    BasicMessage sendMessage(final BasicMessage msg, final long timeout);
    
    boolean register();
    boolean unregister();
    
    int getID();
    
    void setID(final int id);
    String getName();
    void setName(final String name);
}
