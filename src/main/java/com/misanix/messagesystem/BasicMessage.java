package com.misanix.messagesystem;

import com.misanix.util.logging.LoggerFactory;
import com.misanix.util.xml.XmlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A fixed 12-byte header plus an optional payload. Header bytes: 0 destination, 1 source, 2
 * reply-to, 3 type, 4-7 ID, 8-11 payload size. Multi-byte fields are stored low byte first.
 */
public class BasicMessage {
    public final static byte UNDEFINED_MESSAGE = 0;
    public final static byte UNKNOWN_MESSAGE = 1;
    public final static byte QUIT_SERVER = 2;
    public final static byte TIMEOUT = 3;
    public final static byte ERROR_MSG = 4;
    public final static byte OK = 5;
    public final static byte XML_MESSAGE = 6;
    public final static byte XML_MESSAGE_BINARY = 7;

    //**************************************************************************
    // Fields
    //**************************************************************************
    public final static int HEAD_SIZE = 12;
    private final static Logger logger = LoggerFactory.instance().make();

    //**************************************************************************
    // Enums
    //**************************************************************************
    public static enum TimeOutPolicy {   
          NORMAL
        , INFINTE
    }

    //**************************************************************************
    // Inner classes
    //**************************************************************************
    public static class MessageTimeOut {
        private TimeOutPolicy m_TimeOutPolicy;

        /**
         * Static, so enabling it switches every MessageTimeOut to infinite at once.
         */
        private static boolean s_inifiniteTimeout = false;

        public MessageTimeOut(TimeOutPolicy p) {
            m_TimeOutPolicy = p;
        }

        public static void setInfiniteTimeout(boolean enable) {
            s_inifiniteTimeout = enable; 
        }

        /**
         * Returns milliseconds, and 0 means wait forever. NORMAL gives 200000 and any other policy
         * gives 60000.
         */
        public long getTimeOut() {
            if (s_inifiniteTimeout) {
                return 0; // Means infinite timeout  
            } else if (m_TimeOutPolicy == TimeOutPolicy.NORMAL) {
                return 200*1000; //ms
            } else {
                return 60*1000; //ms
            }
        }
    }

    //**************************************************************************
    // Member fields
    //**************************************************************************
    private byte[] m_head;
    private byte[] m_data;
    protected ByteBuffer m_dataBuffer = null;

    //**************************************************************************
    // Constructors
    //**************************************************************************

    /**
     * Constructor of BasicMessage creates an empty message of size 0 bytes
     */
    public BasicMessage() {
        init();
    }

    /**
     * Constructor of BasicMessage creates a message from the given header
     */
    public BasicMessage(byte[] head) {
        // The array is kept as given and its length is not checked, so the accessors assume at
        // least HEAD_SIZE bytes. No payload buffer exists until setData, so read and write calls
        // fail before then.
        m_head = head;
        m_data = null;
    }    

    /**
     * Constructor of BasicMessage creates an empty message of size 0 bytes.
     * 
     * @param sourceID  The originating client ID
     * @param destinationID The destination client (or server) ID
     * @param send If the message is a 'send' message instead
     *             of a 'post' message.
     *             
     */
    public BasicMessage(byte sourceID, byte destinationID, boolean send) {
        init();
        initParameters(sourceID, destinationID, send);
    }

    protected void initParameters(byte sourceID, byte destinationID, boolean send) {
        this.setSource(sourceID);
        this.setDestination(destinationID);
        // Reply-to stays -1 for posts. A non-negative value is what makes isSendMessage true.
        if (send) {
            this.setReplyTo(sourceID);
        }
    }

    //**********************************************************************
    // Manipulators
    //**********************************************************************
    public boolean writeXMLData(Document message) {
        // Goes through writeString, so a payload buffer with room for the length prefix and the
        // serialized bytes must already be set.
        String str = XmlUtils.getSerialized(message);
        writeString(str);
        return true;
    }


    public Document readXMLData() throws SAXException {
        throw new SAXException("We should not be here...");
    }
    
    
    /**
     * Set the destination 
     * @param dst Destination of message
     */
    public void setDestination(byte dst) {
        m_head[0] = dst;
    }

    /**
     * Gets the destination of the message
     * @return Destination of the message
     */
    public byte getDestination() {
        return m_head[0];
    }

    /**
     * Set the source of the message
     * @param src the source of the message
     */
    public void setSource(byte src) {
        m_head[1] = src;
    }

    /**
     * Gets the source of the message
     * @return Source of the message
     */
    public byte getSource() {
        return m_head[1];
    }

    /**
     * Sets the client to wait for a reply from (negative if none).
     * @param replyTo the client to wait for reply from
     */
    public void setReplyTo(byte replyTo) {
        m_head[2] = replyTo;
    }

    /**
     * Set the type of the message
     * @param type The type of the message
     */
    public void setType(byte type) {
        m_head[3] = type;
    }

    /**
     * Gets the type of the message
     * @return type of message
     */
    public byte getType() {
        return m_head[3];
    }

    /**
     * Sets the ID of the message
     * @param id
     */
    public void setID(int id) {
        // Low byte first: 0x01020304 is stored as 04 03 02 01. The unsigned shift on the top byte
        // keeps negative IDs intact.
        m_head[4] = (byte)( (id       ) & 0xFF);
        m_head[5] = (byte)( (id >>  8 ) & 0xFF);
        m_head[6] = (byte)( (id >> 16 ) & 0xFF);
        m_head[7] = (byte)( (id >>> 24) ); 
    }

    /**
     * Gets the ID of the message
     * @return ID 
     */
    public int getID() {
        // The masks undo sign extension of the lower bytes; a byte 0xFF would otherwise add -1.
        // The top byte is left unmasked so its sign becomes the sign of the result.
        return (m_head[4] & 0xFF) + ((m_head[5] << 8) & 0xFF00) + ((m_head[6] << 16) & 0xFF0000) + (m_head[7] << 24);
    }

    /**
     * Sets the Size of the message payload
     * @param size Size of message payload
     */
    private void setSize(int size) {
        m_head[8]  = (byte)( (size      ) & 0xFF);
        m_head[9]  = (byte)( (size >>  8) & 0xFF);
        m_head[10] = (byte)( (size >> 16) & 0xFF);
        m_head[11] = (byte)( (size >>>24) );
    }
    /**
     * Gets the size of the message payload
     * @return Size of message payload
     */
    public int getSize() {
        return (   (m_head[8] & 0xFF) 
                + ((m_head[9] << 8) & 0xFF00) 
                + ((m_head[10] << 16) & 0xFF0000) 
                + (m_head[11] << 24));
    }    


    /**
     * Sets the message payload and updates the payload size
     * @param data_buf The data array
     */
    public void setData(byte[] data_buf) {
        m_data = data_buf;
        // ByteBuffer.wrap does not copy, so later writes land in the caller's array. The position
        // starts at 0, and putInt, getFloat and similar calls use the platform's native byte
        // order.
        m_dataBuffer = ByteBuffer.wrap(m_data).order(ByteOrder.nativeOrder());
        // The size is the array length, not the number of bytes written so far.
        setSize(m_data.length);
    }

    /**
     * Set a particular data string in the message. A new payload buffer
     * sized for the string and its length prefix is created.
     * @param stringData
     */
    public void setStringData(String stringData) {
        // getBytes uses the default charset, as writeString does. "hello" needs 5 + 4 = 9 bytes.
        byte[] buf = new byte[stringData.getBytes().length + 4/*string length as an int*/];
        setData(buf);
        writeString(stringData);
    }

    /**
     * Gets the data in the message payload
     * @return data of message payload
     */
    public byte[] getData() {
            return m_data;
    }

    /**
     * Gets the internal variabel (array) in the message
     * @return all data in the message
     */
    public byte[] getHead() {
        return m_head;
    }

    /**
     * reset position of bytebuffer (reading from start).
     */
    public void resetPosition() {
        if (m_dataBuffer != null) {
            // Only moves the position to 0 and the limit to capacity; the bytes stay.
            m_dataBuffer.clear();              
        }
    }


    //**************************************************************************************************************************
    //**************************************************************************************************************************
    // Read methods
    //**************************************************************************************************************************
    //**************************************************************************************************************************
    public byte readByte() {
        return m_dataBuffer.get();
    }


    /**
     * Decodes low byte first straight from the array, whatever the buffer's byte order is. The
     * position is moved past the four bytes first, which throws if fewer than four remain before
     * the limit.
     */
    public int readInt() {
        int pos = m_dataBuffer.position();
        m_dataBuffer.position(pos+4);
        return ((m_data[pos] & 0xFF)
                + ((m_data[pos+1] << 8) & 0xFF00) 
                + ((m_data[pos+2] << 16) & 0xFF0000) 
                + (m_data[pos+3] << 24));

    }


    public float readFloat() {
        return m_dataBuffer.getFloat();
    }


    public double readDouble() {
        return m_dataBuffer.getDouble();
    }

    /**
     * Read a length prefixed string.
     * @return
     */
    public String readString() {
        // The prefix is read in the buffer's byte order, and the text is decoded with the default
        // charset, as writeString encoded it. The position ends just past the string.
        int length = m_dataBuffer.getInt();
        int position = m_dataBuffer.position();
        m_dataBuffer.position(position + length);
        return (new String(m_data, position, length));
    }

    public String readStringSafe() {
        // Returns null instead of throwing when no payload has been set.
        if ((m_dataBuffer == null) || (m_data == null)) {
            return null;
        }
        return readString();
    }

    public void writeString(String str) {
        int length = str.getBytes().length;
        // More bytes than characters means non-ASCII text in the default charset. It is logged but
        // still written.
        if (length != str.length()) {
            logger.error("Trying to send a string Sys->Sim, which contains non-ASCII found: " + str);
        }
        // Needs 4 + byte length free bytes from the current position, or the buffer throws
        // BufferOverflowException.
        m_dataBuffer.putInt(length);
        m_dataBuffer.put(str.getBytes());
    }

    public void writeByte(byte x) {
        m_dataBuffer.put(x);
    }

    public void writeChar(char x) {
        m_dataBuffer.putChar(x);
    }

    public void writeInt(int x) {
        m_dataBuffer.putInt(x);
    }

    public void writeFloat(float x) {
        m_dataBuffer.putFloat(x);
    }

    public void writeDouble(double x) {
        m_dataBuffer.putDouble(x);
    }


    //**************************************************************************************************************************
    //**************************************************************************************************************************
    //
    //**************************************************************************************************************************
    //**************************************************************************************************************************

    public String getHeadString() {
        String str = "";

        str += "Destination: " + getDestination() + "\n";
        str += "Source: " + getSource() + "\n";
        str += "Type: " + getType() + "\n";
        str += "ID: " + getID() + "\n";
        str += "Size: " + getSize() + "\n";

        return str;
    }

    public String getDataAsString() {
        String str = "";
        if (getData() != null) {
            for (int i = 0; i < getData().length; i++) {
                // Bytes are sign-extended, so 0x80 prints as ffffff80 while 0x7F prints as 7f.
                str += Integer.toHexString(getData()[i]) + "\n";
            }
        }
        return str;
    }

    public void createErrorMessage(String errorMsg) {
        // The 4 extra bytes hold the int length prefix written by writeString.
        byte[] data = new byte[errorMsg.getBytes().length + 4/*string length as an int*/];
        setSize(data.length);
        setType(ERROR_MSG);
        setData(data);
        writeString(errorMsg);
        // Rewinds so the receiver reads the string from the start.
        this.resetPosition();
    }


    public boolean isErrorMessage() {
        // True for the error type and for negative type codes.
        if (this.getType() == ERROR_MSG || this.getType() < 0) {
            return true;
        }
        return false;
    }    

    /**
     * Send when reply-to is non-negative. init sets -1, so new messages are posts by default.
     */
    public boolean isSendMessage() {
        // 0 is a valid reply-to client ID for send messages...
        return m_head[2] >= 0;
    }
    
    //**************************************************************************************************************************
    //**************************************************************************************************************************
    // Global functions
    //**************************************************************************************************************************
    //**************************************************************************************************************************
    private void init() {
        m_head = new byte[HEAD_SIZE];
        m_data = null;

        // -1 marks source, destination and reply-to as unset. A reply-to of -1 makes the message a
        // post.
        this.setSource((byte) -1);
        this.setDestination((byte) -1);
        this.setReplyTo((byte) -1);
    }
}
