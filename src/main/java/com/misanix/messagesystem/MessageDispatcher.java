package com.misanix.messagesystem;

import com.misanix.util.concurrency.ThreadPoolUtil;
import com.misanix.util.logging.LoggerFactory;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Takes queued messages on a pooled thread and delivers each one to its destination client.
 */
public class MessageDispatcher { 
    //** Fields
    private final static Logger logger = LoggerFactory.instance().make();
    private LinkedBlockingQueue<BasicMessage> m_Queue;
    private volatile boolean m_stopRequest;

    private Runnable m_dispatcher;
    
    //** Constructor
    public MessageDispatcher(LinkedBlockingQueue<BasicMessage> queue) {
        m_Queue = queue;
        m_stopRequest = false; 

        m_dispatcher = ThreadPoolUtil.invoke("MessageDispatcher", new Runnable() {        
            @Override
            public void run() {
              // Keeps running after a stop request while messages remain queued.
              while ((m_stopRequest == false) || (m_Queue.size() > 0)) {
                BasicMessage msg = null;
                try {
                  // Once a stop is requested the queue is drained without blocking, as the
                  // restored interrupt flag would make take() throw at once.
                  msg = m_stopRequest ? m_Queue.poll() : m_Queue.take();
                } catch (InterruptedException e) {
                  // Restores the interrupt flag and treats the interrupt as a stop request. A
                  // warning is logged only for interrupts that come before a stop request.
                  Thread.currentThread().interrupt();
                  if (m_stopRequest == false) {
                    logger.warn("Interruped while waiting for a message to dispatch", e);
                  }
                  m_stopRequest = true;
                }
                  
                if (msg != null) {
                  MessageClient client = MessageServer.instance().findDestinationClient(msg);
                  BasicMessage reply;
                  // Unknown destination: an error reply goes from the intended destination back to
                  // the sender as a post, so it is never answered itself.
                  if (client == null) {
                    String error = "Server '" + MessageServer.instance().getName() + "' cannot find client with ID= '" + msg.getDestination();
                    logger.warn(error);
                    reply = new BasicMessage(msg.getDestination(), msg.getSource(), false);
                    reply.createErrorMessage(error);
                  } else {
                    reply = client.onMessage(msg);
                  }
                  
                  // Replies, including the error reply above, are posted only for send messages.
                  // For posts they are dropped.
                  if (msg.isSendMessage() == true) {
                      // Post the reply if the message was a send message; the sender matches it
                      // by the request's ID.
                      reply.setID(msg.getID());
                      String from = (client != null) ? client.getName() : MessageServer.instance().getName();
                      logger.info("Posting message reply with ID " + reply.getID() + " as reply to send message with ID " + msg.getID() + " from " + from + " to " + MessageServer.instance().getClientName(reply.getDestination()));
                      MessageServer.instance().postMessage(reply);
                  } 
                }
              }
            }
          });
    }
   
    protected boolean doMessage(BasicMessage msg) {
        return true;
    }

    // Since waiting for the message dispatcher to complete its work could
    // potentially take an infinite amount of time we need to set an upper
    // timeout on it. We will wait at most 10 seconds before giving up.
    public void stopDispatcher() {
        // Unblock the waiting dispatcher thread.
        m_stopRequest = true;
        // The stop flag is set first so the interrupted take() sees it and skips the warning.
        ThreadPoolUtil.interrupt(m_dispatcher);
        final float maxWaitSeconds = 10;
        // Waits at most 10 seconds. On timeout, a stack trace is logged and the thread reference
        // is dropped.
        if (!ThreadPoolUtil.join(m_dispatcher, maxWaitSeconds)) {
          Throwable t = new Throwable();
          t.fillInStackTrace();
          logger.warn("Could currently not stop the message dispatcher thread; allowing it to sufficate.", t);
        }
        m_dispatcher = null;
    }
}
