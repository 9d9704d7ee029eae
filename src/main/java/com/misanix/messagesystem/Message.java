package com.misanix.messagesystem;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Message contract with the same accessors as BasicMessage, but its type codes differ from 7 on.
 * Here 7 is LOAD_STATE_MACHINE and XML_MESSAGE_BINARY is 10, while BasicMessage uses 7 for
 * XML_MESSAGE_BINARY. A type code must be read against the constant set it was written with.
 */
public interface Message {
    
    public final static byte UNDEFINED_MESSAGE = 0;
    public final static byte UNKNOWN_MESSAGE = 1;
    public final static byte QUIT_SERVER = 2;
    public final static byte TIMEOUT = 3;
    public final static byte ERROR_MSG = 4;
    public final static byte OK = 5;
    public final static byte XML_MESSAGE = 6;
    public final static byte LOAD_STATE_MACHINE = 7;
    public final static byte RESULT_MSG = 8;
    public final static byte FINISHED_TASK = 9;
    public final static byte XML_MESSAGE_BINARY = 10;
    /**
     * Highest type code defined here.
     */
    public final static byte LAST_MESSAGE = 11;

    //**************************************************************************
    // Fields
    //**************************************************************************
    public final static int HEAD_SIZE = 12;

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
       * Static, so one call changes the timeout of every instance.
       */
      private static boolean s_inifiniteTimeout = false;

      public MessageTimeOut(TimeOutPolicy p) {
        m_TimeOutPolicy = p;
      }

      public static void setInfiniteTimeout(boolean enable) {
        s_inifiniteTimeout = enable; 
      }

      /**
       * Milliseconds, and 0 means no timeout. NORMAL gives 200000 and any other policy gives
       * 60000.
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
    // Manipulators
    //**************************************************************************

    /**
     * Set the destination 
     * @param dst Destination of message
     */
    public void setDestination(final byte dst);

    /**
     * Gets the destination of the message
     * @return Destination of the message
     */
    public byte getDestination();

    /**
     * Set the source of the message
     * @param src the source of the message
     */
    public void setSource(final byte src);

    /**
     * Gets the source of the message
     * @return Source of the message
     */
    public byte getSource();

    /**
     * Sets the client to wait for a reply from (negative if none).
     * @param replyTo the client to wait for reply from
     */
    public void setReplyTo(final byte replyTo);

    /**
     * Set the type of the message
     * @param type The type of the message
     */
    public void setType(final byte type);

    /**
     * Gets the type of the message
     * @return type of message
     */
    public byte getType();

    /**
     * Sets the ID of the message
     * @param id
     */
    public void setID(final int id);

    /**
     * Gets the ID of the message
     * @return ID 
     */
    public int getID();

    /**
     * Sets the Size of the message payload
     * @param size Size of message payload
     */
    public void setSize(final int size);

    /**
     * Gets the size of the message payload
     * @return Size of message payload
     */
    public int getSize();


    public void resetPosition();

    /**
     * Sets the message payload
     * @param data_buf The data array
     */
    public void setData(final byte[] data_buf);

    public void setStringData(final String str);
    
    public void setXMLData(final Document message);
    
    public Document readXMLData() throws SAXException;
    
    /**
     * Gets the data in the message payload
     * @return data of message payload
     */
    public byte[] getData();

    /**
     * Sets the internal variable (array) in the message
     * @param head The header array 
     */
    public void setHead(final byte[] head);

    /**
     * Gets the internal variable (array) in the message
     * @return all data in the message
     */
    public byte[] getHead();

    public String getHeadString();

    public String getDataAsString();

    public boolean isErrorMessage();
    public boolean isSendMessage();
    
    //**************************************************************************
    // Operators
    //**************************************************************************

    /**
     * Readers
     */
    public abstract byte readByte() throws Exception;
    /**
     * Readers consume bytes from the current payload position, so reads must follow the order the
     * fields were written in, field by field.
     */
    public abstract int readInt() throws Exception;
    public abstract float readFloat() throws Exception;
    public abstract double readDouble() throws Exception;
    public abstract String readString();

    /**
     * Writers
     */
    public abstract void writeByte(byte b) throws Exception;
    public abstract void writeInt(int i) throws Exception;
    public abstract void writeFloat(float f) throws Exception;
    public abstract void writeDouble(double d) throws Exception;
    public abstract void writeString(String str) throws Exception;
}
