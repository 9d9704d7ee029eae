/*
 * Loads the SHM2 native library and exposes its shared-memory calls as methods of one lazily
 * created instance. instance() returns null until createInstance() runs, and deleteInstance()
 * drops the instance so the next createInstance() builds a new one. Most public methods pass their
 * arguments straight to a private native and return its status code, where negative codes are the
 * errors defined here. Reading a message takes the shared-memory lock around a head read, which
 * picks the message class and data size, and a data read. Read failures come back as error
 * messages rather than exceptions.
 */
package com.misanix.messagesystem;

import com.misanix.util.logging.LoggerFactory;

import org.apache.log4j.Logger;

public class SharedMemory {
    private static final Logger logger = LoggerFactory.instance().make();

    /**
     * Length of the buffer GetClientNameNative fills with a client name.
     */
    private final static int MAX_CLIENT_NAME_SIZE = 29;
    
    /**
     * Native status codes; 1 is success and each negative value names a failure, which
     * getStatusString() turns into text for logs.
     */
    public static final int MCN_SHM2_OK                  = 1;
    public static final int MCN_SHM2_ERROR               = -1;
    public static final int MCN_SHM2_SERVER_NOT_FOUND    = -2;
    public static final int MCN_SHM2_SERVER_NOT_ALIVE    = -3;
    public static final int MCN_SHM2_CLIENT_NOT_FOUND    = -4;
    public static final int MCN_SHM2_MSG_TOO_LARGE       = -5;

    /**
     * Null until createInstance(), and null again after deleteInstance().
     */
    private static SharedMemory m_instance = null;
    
    /**
     * A failed library load is only logged, and the object is still created; any later native call
     * then throws UnsatisfiedLinkError.
     */
    private SharedMemory(){
        try{
            System.loadLibrary("SHM2");
        } catch(UnsatisfiedLinkError e){
            logger.fatal("Cannot load library 'SHM2.dll'\n",e);
        }
    }
    
    public static void createInstance(){
        if (m_instance == null){
            m_instance = new SharedMemory();
        }
    }
    
    public static void deleteInstance(){
        m_instance = null;
    }
    
    public static SharedMemory instance(){
        return m_instance;
    }
    
    /*
     * 
     * Native stuff
     * 
     */
    private native int ConnectClientNative(String clientName, byte serverID);
    private native int DisconnectClientNative(String clientName);
    private native int ConnectServerNative(String serverName);
    private native int DisconnectServerNative(String serverName);
    
    private native int GetClientIDNative(String clientName);
    private native int GetClientNameNative(byte clientId, byte[] name);
    
        /**
         * The source of the message IDs that MessageServer uses to match replies to senders.
         */
        public native int GetMessageIDNative();
    private native int PostMessageNative(byte[] headData, byte[] data);
    
    public native int GetMsgCountNative(byte clientId);
    private native int GetHeadNative(byte serverId, byte[] buffer);
    private native int GetDataNative(byte serverId, int size, byte[] data);
    
    private native void GetSecretKeyNative(byte[] keyBuf);
    
    private native int GetWatchDogNative();
    private native void SetWatchDogNative(int dog);
    
    private native int HasSysAppErrorNative();
    private native void SetSysAppErrorNative(int hasErr);
    
    /**
     * Used only by GetMessage, where it brackets the head and data reads.
     */
    private native void ShmLockNative();
    private native void ShmUnlockNative();
    
    public native int RegisterSysAppMutexNative();
    
    /**
     * 
     * @param clientName
     * @param serverID
     * @return positive values are connected. negative values are error conditions
     */
    public int ConnectClient(String clientName, byte serverID){
        return ConnectClientNative(clientName, serverID);
    }
    
    public int DisconnectClient(String clientName){
        return DisconnectClientNative(clientName);
    }
    
    public int ConnectServer(String serverName){
        return ConnectServerNative(serverName);
    }
    
    public int DisconnectServer(String serverName){
        return DisconnectServerNative(serverName);
    }
    
    public int GetClientID(String clientName){
        return GetClientIDNative(clientName);
    }
    
    /**
     * Decodes the 29-byte buffer with the default charset and walks back from the end to index 1,
     * cutting at each NUL it meets, so "ab" followed by NULs comes back as "ab". A failed native
     * call returns "<Unknown client!>", never null.
     */
    public String GetClientName(byte clientID){
        byte nameArray[] = new byte[MAX_CLIENT_NAME_SIZE];
        
        if (GetClientNameNative(clientID, nameArray) >= 0){
            String clientName = new String(nameArray);
            for (int x = clientName.length()-1; x > 0; x--){
                if (clientName.charAt(x)==0){
                    clientName = clientName.substring(0,x);
                }
            }
            return clientName;
        } 
        return "<Unknown client!>";
    }
    
    public int PostMessage(BasicMessage msg){
        return PostMessageNative(msg.getHead(),msg.getData());
    }
    
    /**
     * The head and the data are read within one lock hold.
     */
    public BasicMessage GetMessage(byte serverID){
        ShmLockNative();
        BasicMessage msg = GetMessageImpl(serverID);
        ShmUnlockNative();
        return msg;
    }

    /**
     * Reads the fixed-size head first, because it fixes both the message class and the length of
     * the data read that follows.
     */
    private BasicMessage GetMessageImpl(byte serverID){
        byte head[] = new byte[BasicMessage.HEAD_SIZE];
        int status = GetHeadNative(serverID,head);
        if (status != MCN_SHM2_OK){
            String s = "GetHeadNative failed with status code: " + getStatusString(status);
            logger.error(s);
            BasicMessage msg = new BasicMessage();
            msg.createErrorMessage(s); 
            return msg;
        }
        
        BasicMessage msg;
        // byte 3 of the head holds the message type
        switch (head[3]){
            // The type byte picks the subclass; any unknown type becomes a plain BasicMessage.
            case BasicMessage.XML_MESSAGE:
                msg = new XMLMessage(head);
                break;
            case BasicMessage.XML_MESSAGE_BINARY:
                msg = new XMLMessageBinary(head);
                break;
            default:
                msg = new BasicMessage(head);
                break;
        }    
        
        // Size comes from the parsed head. A size of 0 reads an empty data array; a negative size
        // skips the data read and marks the head-based message as an error.
        int size = msg.getSize();
        if (size >=0){
            byte data[] = new byte[size];
            status = GetDataNative(serverID,size,data);
                
            // On a failed data read the head-based message is discarded and a blank error message
            // is returned.
            if (status != MCN_SHM2_OK){
                String s = "GetDataNative failed with status code: " + getStatusString(status);
                logger.error(s,new Throwable().fillInStackTrace());
                msg = new BasicMessage();
                msg.createErrorMessage(s); 
                return msg;
            }
            msg.setData(data);
        } else {
            msg.createErrorMessage("GetDataNative: size=" + size);
        }
        return msg;
    }
        
    /**
     * Codes not defined here, including other positive values, map to the unknown text.
     */
    public String getStatusString(int status){
        switch(status){
            case MCN_SHM2_OK:                   return "MCN_SHM2_OK";
            case MCN_SHM2_ERROR:                return "MCN_SHM2_ERROR";
            case MCN_SHM2_SERVER_NOT_FOUND:     return "MCN_SHM2_SERVER_NOT_FOUND";
            case MCN_SHM2_SERVER_NOT_ALIVE:     return "MCN_SHM2_SERVER_NOT_ALIVE";
            case MCN_SHM2_CLIENT_NOT_FOUND:     return "MCN_SHM2_CLIENT_NOT_FOUND";
            case MCN_SHM2_MSG_TOO_LARGE:        return "MCN_SHM2_MSG_TOO_LARGE";
        }
        return "UNKNOWN SHM RETURN CODE";
    }
    
    /**
     * Returns a 16-byte buffer filled by the native call.
     */
    public byte[] getSecretKey(){
        byte[] key = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}; //16 bytes;
        GetSecretKeyNative(key);
        return key;
    }
    
    /**
     * After setting, it reads the value back only for the debug log.
     */
    public void setWatchDog(int dog){
        logger.info("Setting watchdog to: "+dog);
        SetWatchDogNative(dog);
        logger.debug("Verifying watchdog value: "+GetWatchDogNative());
    }
    
    public void setSysAppError(int hasErr){
        SetSysAppErrorNative(hasErr);
    }
}
