/*
 * Connects in-process MessageClient objects to a native shared-memory message system through one
 * lazily connected server. create() must run before instance() returns anything but null, and
 * registering a client or sending a message connects the server to SharedMemory, which starts
 * run() on a pool thread. A message for a client registered here is handed straight to its
 * onMessage; any other message is posted to shared memory, and for a send message the caller
 * blocks on a queue from WaitManager until run() sees a reply with the same message ID. run() also
 * posts the messages queued by postMessage and passes incoming messages that are not replies to
 * the MessageDispatcher's queue. Disconnecting sets the stop flag, wakes blocked senders and joins
 * the loop thread.
 */
package com.misanix.messagesystem;

import com.misanix.util.concurrency.ThreadPoolUtil;
import com.misanix.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Also the Runnable that connect() hands to ThreadPoolUtil, so run() is the shared-memory loop of
 * the single server instance.
 */
public class MessageServer implements Runnable{
    private static final Logger logger = LoggerFactory.instance().make();

    /**
     * Null until create() runs; instance() returns this field unchanged.
     */
    private static volatile MessageServer mServer = null;
   
    private MessageDispatcher           mMessageDispatcher;
    /**
     * Written by disconnectSharedMemory() and join() and read by the loop thread on each pass.
     * Once it is true, connect() returns false, so this instance does not reconnect after a
     * disconnect.
     */
    private volatile boolean            m_requestStop;
    private boolean                     mConnected = false;
    
    /**
     * Server ID from ConnectServer, -1 while not connected; it is narrowed to a byte for every
     * native call that takes a server or client ID.
     */
    private int                         mID = -1;
    private String                      m_name = "JavaMsgSrv";
    /**
     * Pairs each outstanding send-message ID with the queue its sender blocks on.
     */
    private WaitManager                 m_waitManager = new WaitManager();
    /**
     * Incoming messages that are not replies; connect() gives this queue to the MessageDispatcher.
     */
    private LinkedBlockingQueue<BasicMessage> m_dispatchQueue = new LinkedBlockingQueue<BasicMessage>();
    /**
     * Messages from postMessage(); only the loop thread posts them to shared memory, on its next
     * pass.
     */
    private LinkedBlockingQueue<BasicMessage> m_PostQueue = new LinkedBlockingQueue<BasicMessage>();
    /**
     * Local clients keyed by client ID; put, remove and get go through this map's monitor.
     */
    private TreeMap<Integer, MessageClient>  mClients = new TreeMap<Integer,MessageClient>();
    
    private MessageServer(){
    }
    
    /**
     * A second call keeps the existing server, so repeated calls are harmless.
     */
    public static void create(){
        if (mServer == null){
            logger.info("Creating a new MessageServer");
            mServer = new MessageServer();
        }
    }
    
    public static MessageServer instance(){
        return mServer;
    }
    
    public String getName(){
        return m_name;
    }
    
    /**
     * Connects the server on first use, then asks shared memory for an ID unless the client
     * already holds one (ID >= 0), and records the client under that ID. Any failure disconnects
     * the server and discards the SharedMemory singleton, and false is returned.
     */
    public synchronized boolean registerClient(MessageClient client) {
        boolean ok = mConnected;

        if (!ok) {
            ok = connect();
            if (!ok) {
                logger.error("Unable to register client " + client.getName() + ", due failure to connect MessageServer.");
            }
        }

        int clientID = client.getID();
        // A client that still has an ID skips the native connect and is only put back into the
        // map.
        if (ok && clientID < 0) {
            clientID = (byte) SharedMemory.instance().ConnectClient(client.getName(), (byte) mID);
            ok = (clientID >= 0);
            if (!ok) {
                logger.error("Cannot register client '" + client.getName() + "', return code " + clientID);
            }
        }
        if (ok) {
            client.setID(clientID);
            synchronized (mClients) {
                mClients.put(new Integer(clientID), client);
            }
            logger.info("Client '" + client.getName() + "' registered");
        }

        if (!ok) {
            disconnect();
            SharedMemory.deleteInstance();
        }
        return ok;
    }
    
	/**
	 * The native disconnect by name comes first; only when it returns a non-negative code is the
	 * local entry removed and the client's ID reset to -1.
	 */
	public boolean unregisterClient(MessageClient client) {
		int removed = SharedMemory.instance().DisconnectClient(
				client.getName());
		if (removed >= 0) {
			synchronized (mClients) {
				mClients.remove(new Integer(client.getID()));
			}
			logger.info("Unregistering client '" + client.getName() + "'");
			client.setID(-1);
			// Removing the last local client disconnects the whole server, which also joins the
			// loop thread.
			if (mClients.isEmpty()) {
				disconnect();
			}
			return true;
		} else {
			logger.error("Cannot unregister client '" + client.getName()
					+ "', return code " + removed);
			return false;
		}
	}
    
    /**
     * Narrowed to a byte, the width this class uses for source and destination IDs.
     */
    public byte getClientID(String clientName){
        return (byte) SharedMemory.instance().GetClientID(clientName);
    }
    
    public String getClientName(byte clientId){
        return SharedMemory.instance().GetClientName(clientId);
    }
    
    /**
     * Null means the destination is not registered in this process, so sendMessage() routes the
     * message through shared memory.
     */
    public MessageClient findDestinationClient(BasicMessage msg){
        MessageClient client = null;
        synchronized (mClients){
            client = mClients.get(new Integer(msg.getDestination()));
        }
        return client;
    }
    
    public boolean isLocalClient(String clientName){
        byte clientId = getClientID(clientName);
        return mClients.containsKey(new Integer(clientId));
    }

    
    /**
     * Returns the local client's reply, the remote reply, an error message, or null for a posted
     * message that went out. A timeout of 0 makes a remote send wait with no limit; otherwise it
     * is in milliseconds.
     */
    public BasicMessage sendMessage(MessageClient client,
                                    BasicMessage request,
                                    long             timeout){
        BasicMessage reply = null;

        // A failed lazy connect returns an error message instead of throwing.
        if (!mConnected){
            boolean result = connect();
            if (!result){
                String destName = getClientName(request.getDestination());
                String errorString = "Unable to send message to " + destName + ", due to unconected MessageServer";
                logger.error(errorString);
                BasicMessage errorMsg = new BasicMessage(request.getSource(),request.getDestination(),false);
                if (destName != null){
                    errorMsg.createErrorMessage(errorString + "\n");
                }
                return errorMsg;
            }
        }
        
        // The new ID is stamped before routing, since WaitManager matches the remote reply by this
        // ID.
        int messageID = SharedMemory.instance().GetMessageIDNative();
        request.setID(messageID);
        request.setSource((byte) client.getID());
        
        // Only send messages name a reply-to client; posted messages expect no answer.
        if (request.isSendMessage()){
            request.setReplyTo((byte)client.getID());
        }
        
    //Send a message, and wait until the reply arrive or timeout occurs
        MessageClient possibleLocalClient = findDestinationClient(request);
        
        // Local delivery runs synchronously on the caller's thread, and neither shared memory nor
        // the wait queues are involved.
        if (possibleLocalClient != null){
            reply = possibleLocalClient.onMessage(request );
        } else if (request.isSendMessage()){

            //Send a message to a remote client
            LinkedBlockingQueue<BasicMessage> messageBlocker = m_waitManager.registerWait( messageID);
            // The wait is registered before posting, so a reply that the loop thread reads before
            // wait() starts is already kept in the queue.
            int status = SharedMemory.instance().PostMessage(request);
            if (status >= 0){
                try {
                    // Whatever the outcome, wait() puts the queue back in the pool.
                    reply = m_waitManager.wait(messageBlocker, timeout);
                } catch (InterruptedException e) {
                    logger.error("Interrupted while waiting for reply to send message with ID " + messageID + ".", e);
                    // The caller still sees the interrupt.
                    Thread.currentThread().interrupt();
                } catch (TimeoutException e) {
                    logger.error("No reply in time for send message with id " + messageID + ".", e);
                }
            } else {
                // The queue is released unused; disconnecting also sets the stop flag, which ends
                // run().
                m_waitManager.returnQueue( messageBlocker );
                logger.error("Could not send message to client ID=" + request.getDestination() + " with status code: " + SharedMemory.instance().getStatusString(status));

                BasicMessage errorMsg = new BasicMessage(request.getSource(),request.getDestination(),false);
                errorMsg.createErrorMessage("Could not send message to client (ID="+request.getDestination());
                reply = errorMsg;
                disconnectSharedMemory();
            }

            // Still null after a timeout or an interrupt, so the caller gets an error message
            // instead. For example, with a 500 ms timeout and no reply, it reads "Timed out: No
            // reply from" and the destination name.
            if (reply == null){
                logger.error("Din't recive a  response from client ID=" + request.getDestination() );
                BasicMessage errorMsg          = new BasicMessage(request.getSource(),request.getDestination(),false);
                String destName = getClientName(request.getDestination());
                if (destName != null){
                    errorMsg.createErrorMessage("Timed out: No reply from " + destName);
                } else {
                    errorMsg.createErrorMessage("Timed out: Cannot find client (ID=" + request.getDestination());
                }
                reply = errorMsg;

            }
        } else {
            //Send a messasge and do not wait for a reply

            int status = SharedMemory.instance().PostMessage(request);
            // Success leaves reply null; only a failed post yields an error message and a
            // disconnect.
            if (status < 0){
                logger.error("Could not send message to client ID=" + request.getDestination() + " with status code: " + SharedMemory.instance().getStatusString(status));
                BasicMessage errorMsg = new BasicMessage(request.getSource(),request.getDestination(),false);
                errorMsg.createErrorMessage("Could not send message to client (ID="+request.getDestination());
                reply = errorMsg;
                disconnectSharedMemory();
            }
        }

        return reply;
    }
            
    /**
     * Counts send messages that still await a reply; entries leave when processReply() or
     * returnQueue() removes them.
     */
    public synchronized int getSendMessageCount(){
        return m_waitManager.inuse.size();
    }
                
    /**
     * Queues the message for the loop thread and returns at once; the queue is unbounded, so above
     * 100 entries only a warning is logged and nothing is dropped.
     */
    public void postMessage(BasicMessage msg){
        if (msg == null){
            logger.error("Unable to add null message");
        } else {
            boolean result = m_PostQueue.offer(msg);
            if (!result){
                logger.error("Unable to add message to postQuery");
            }
            if (m_PostQueue.size() > 100){
                logger.warn("Message Query are large this could be due to a fault");
            }
        }
    }
        
    @Override
    public void run(){
        logger.info("Message server main loop started");
        SharedMemory mem = SharedMemory.instance();

        while (!m_requestStop){
            while (mem.GetMsgCountNative((byte) mID) > 0){
                BasicMessage msg = mem.GetMessage( (byte) mID);
                // A message counts as a reply only if its ID matches an outstanding send.
                if(m_waitManager.processReply(msg)){
                    logger.trace("Reply to send message ID " + msg.getID() + " from: " + msg.getSource() + " to " + msg.getDestination());
                } else {
                    boolean result = m_dispatchQueue.offer(msg);
                    if (!result){
                        logger.error("Unable to handle message, buffer is full");
                    }
                }
            }
            BasicMessage msg = m_PostQueue.poll();
            while (msg != null ){
                int status = mem.PostMessage(msg);
                if (status < 0){
                    logger.error("Could not post message to client ID=" + msg.getDestination() + " from " + msg.getSource()+ " with status code: " + mem.getStatusString(status));
                    // A failed post disconnects, which sets the stop flag, but the rest of the
                    // queue is still tried in this pass.
                    disconnectSharedMemory();
                }
                msg = m_PostQueue.poll();
            }
                
            try{
                Thread.sleep(50);
            } catch (InterruptedException e){
                logger.warn("MessageServer method run() interrupted. Try to disconnect server...",e);
                // Disconnecting here sets the stop flag, so the loop ends instead of sleeping
                // again.
                disconnectSharedMemory();
            }
        }
        logger.info("Server '" + getName() + "' stopped.");
        // Stops the dispatcher only after the loop has ended, so no further messages reach the
        // dispatch queue.
        mMessageDispatcher.stopDispatcher();
    }
       
    /**
     * Synchronized and returns true at once when mID >= 0, so concurrent callers connect only
     * once. The order matters: SharedMemory must exist before ConnectServer, and the dispatcher
     * must exist before the loop thread starts, because run() stops it on exit.
     */
    private synchronized boolean connect(){
        if (m_requestStop){
            //Connect to the SharedMemory is not allowed
            return false;
        }
        if( mID >= 0 ){ //Already connected.
            return true;
        }
        logger.info("Connecting server to shared memory");

        SharedMemory.createInstance();
        mID = SharedMemory.instance().ConnectServer(getName());

        if (mID >= 0) {
            mMessageDispatcher = new MessageDispatcher(m_dispatchQueue);
            m_requestStop      = false;
            ThreadPoolUtil.invoke(getName(), this);
            logger.info("Server '" + getName() + "' connected");

            mConnected = true;
        } else {
            mConnected = false;
            logger.error("Connecting server '" + getName() + "' failed.");
            return false;
        }
        return true;
    }
        
    /**
     * The result reflects only the shared-memory disconnect; join() runs even if that failed.
     */
    public synchronized boolean disconnect(){
        boolean ok = disconnectSharedMemory();
        join();
        return ok;
    }
        
        
    private synchronized boolean disconnectSharedMemory(){
        // The flag is set even when not connected, so a running loop stops in every case.
        m_requestStop = true; //At the first stage we stop all communication with the shared memory

        if (!mConnected){
            return false;
        }
        
        int result = SharedMemory.instance().DisconnectServer(getName());
        boolean ok = (result >= 0);
        
        if (ok){
            mID = -1;
            mConnected = false;
        } else {
            logger.warn("Unable to disconnet MessageServer " + getName()); 
        }
        
        // Runs whether or not the native disconnect worked: every blocked sender is woken with an
        // empty BasicMessage as its reply.
        m_waitManager.releaseAllInUse();

        return ok;
    }
        
    public boolean isShuttingDown(){
        return m_requestStop;
    }
        
    /**
     * Waits for the loop thread through ThreadPoolUtil, interrupting it and waiting once more if
     * the first join fails. On the loop thread itself it cannot join, so it interrupts that thread
     * and returns false.
     */
    private synchronized boolean join(){
        m_requestStop = true;

        //If this thread belongs to the message server we should allow it to kill itself....We can't join with ourself....
        if (ThreadPoolUtil.getThread(this) == Thread.currentThread()){
            logger.info("MessageServer is trying to terminate itself.");
            ThreadPoolUtil.interrupt( this );
            return false;
        }
                
        boolean ok = ThreadPoolUtil.join(this, 10);
        if (ok){
            logger.info("MessageServer " + getName() + " have been disconnected");
        } else {
            logger.warn("MessageServer working thread didn't quit, disconnection might have failed.");

            ThreadPoolUtil.interrupt( this );
            ok = ThreadPoolUtil.join( this, 10 );
            if (!ok){
                Throwable t = new Throwable();
                t.fillInStackTrace();
                logger.warn("MessageServer refuses to shut down. Do we own some relevant mutex?", t);
            }
        }
        return ok;
    }
                
    /**
     * Keeps a pool of reusable reply queues: inuse maps a message ID to the queue its sender
     * blocks on, and unused holds emptied queues.
     */
    private static class WaitManager{
                
        private ArrayList<LinkedBlockingQueue<BasicMessage>> unused = new ArrayList<LinkedBlockingQueue<BasicMessage>>();
        private Map<Integer,LinkedBlockingQueue<BasicMessage>> inuse  = new HashMap<Integer,LinkedBlockingQueue<BasicMessage>>();
                
        public LinkedBlockingQueue<BasicMessage> registerWait(int messageID){
            LinkedBlockingQueue<BasicMessage> queue = getAQueue();
            addToInUse(messageID,queue);
            return queue;
        }
        /**
         * A null result from the timed poll becomes a TimeoutException. A woken wait that found an
         * empty BasicMessage from releaseAllInUse() returns it as a reply, not as a timeout.
         */
        public BasicMessage wait(LinkedBlockingQueue<BasicMessage> messageBlocker, long timeout) throws InterruptedException, TimeoutException{
            BasicMessage reply = null;

            try {
                if (timeout == 0){
                    reply = messageBlocker.take();
                } else {
                    reply = messageBlocker.poll(timeout, TimeUnit.MILLISECONDS);
                }
            } finally {
                // Returned to the pool before the result is checked, so timeout, interrupt and
                // success all recycle the queue and end its wait.
                returnQueue(messageBlocker);
            }

            if (reply == null){
                throw new TimeoutException();
            }

            return reply;
        }
        /**
         * Returns false when no sender waits for this ID, and run() then dispatches the message as
         * an ordinary one. The entry is removed, so a second message with the same ID is
         * dispatched too.
         */
        public synchronized boolean processReply(BasicMessage msg){
            Integer key = new Integer(msg.getID());
            if (!inuse.containsKey(key)){
                return false;
            }
            LinkedBlockingQueue<BasicMessage> queue = inuse.remove(key);
            boolean ok = queue.offer(msg);
            if (!ok){
                logger.error("Unable to relay the reply");
                return false;
            }
            return true;
        }
                
        /**
         * Entries stay in inuse; each woken waiter removes its own entry through returnQueue().
         */
        public synchronized void releaseAllInUse(){
            for(LinkedBlockingQueue<BasicMessage> queue : inuse.values()){
                queue.offer(new BasicMessage());
            }
        }
        /**
         * A duplicate ID is only logged. The first sender keeps the mapping, and the second
         * sender's queue is never handed a reply.
         */
        private synchronized void addToInUse(int messageID, LinkedBlockingQueue<BasicMessage> queue){
            Integer key = new Integer(messageID);
            if (inuse.containsKey( key )){
                logger.fatal("Something is totaly wrong in the message system, two messages have the same ID");
            } else {
                inuse.put(key,queue);
            }
        }
                
        /**
         * Reuses a pooled queue when one exists, otherwise makes a new one, so the pool grows to
         * the largest number of concurrent waits.
         */
        private synchronized LinkedBlockingQueue<BasicMessage> getAQueue(){
            if (unused.size()>0){
                return unused.remove(0);
            } else {
                return new LinkedBlockingQueue<BasicMessage>();
            }
        }
        private synchronized void returnQueue(LinkedBlockingQueue<BasicMessage> queue)
        {
            // The wait has ended: its ID no longer counts as in use, and a late reply to it is
            // not relayed to the next sender of this queue.
            inuse.values().remove( queue );
            while( queue.poll() != null );
            unused.add( queue );
        }
    }
}
