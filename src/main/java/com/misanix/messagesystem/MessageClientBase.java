/*
 * Holds the registration flag, name and numeric ID shared by message clients, and leaves onMessage
 * to subclasses. register and unregister go through the MessageServer singleton and keep the
 * outcome in one flag. sendMessage registers on demand, hands the request to the server, and
 * rewinds the reply so it can be read from the start.
 */
package com.misanix.messagesystem;

import com.misanix.util.logging.LoggerFactory;

import org.apache.log4j.Logger;

public abstract class MessageClientBase implements MessageClient {
    //** Fields
    private final static Logger logger = LoggerFactory.instance().make();
    private boolean m_Registered;
    private String m_Name;
    private int m_ID;

    //** Constructor
    public MessageClientBase(String name) {
        setName(name);
        // The ID is -1 until setID is called; sendMessage casts it to a byte when it builds an
        // error reply.
        this.setID(-1);
    }

    //** Operators
    @Override
    public boolean register() {
       // Asks the server only while not yet registered; with no server instance the flag stays
       // false.
       if ((m_Registered == false) && (MessageServer.instance() != null)) {
           m_Registered = MessageServer.instance().registerClient(this);
       }
       
       return m_Registered;
    }
    
    @Override
    public boolean unregister() {
        if (m_Registered) {
            // The flag clears only when the server confirms removal, so a failed unregister
            // returns true.
            m_Registered = !MessageServer.instance().unregisterClient(this);
            
         } else {
             logger.warn("Warning, trying to unregister a non-registerd client");
         }
         
         return m_Registered;
    }

    public boolean isRegistered() {
        return m_Registered;
    }

    //**** Accessors
    @Override
    public int getID() {
        return m_ID;
    }

    @Override
    public void setID(int id) {
        m_ID = id;
    }
    

    @Override
    public String getName() {
        return m_Name;
    }

    @Override
    public void setName(String name) {
        m_Name = name;
    }   

    // **** Implementations
    
    // Implementation of sendMessage(msg) which by default uses 0 ("infinite") timeout.
    @Override    
    public BasicMessage sendMessage(final BasicMessage msg) {
        return sendMessage(msg, 0);
    }
    
    @Override
    public BasicMessage sendMessage(final BasicMessage msg, final long timeout) {
       BasicMessage reply = null;
       // Rewinds the request buffer so the receiver reads the payload from its first byte.
       msg.resetPosition();
       if (register() == false) {
           logger.error("Trying to send a nessage while not connected");
           // Without a connection, the error reply is built locally and no server is called.
           reply = new BasicMessage((byte)this.getID(), msg.getDestination(), true);
           reply.createErrorMessage("Not connected to any server");
       } else {
           reply = MessageServer.instance().sendMessage(this, msg, timeout);
       }
       
       // A null reply from the server is returned unchanged.
       if (reply != null) {
          reply.resetPosition();
       } 
       
       return reply;
    }
}
