/*
 * Checks BasicMessage's header fields and its payload reading and writing. A message is written,
 * rebuilt from its head bytes plus its data, and read back in the order it was written. The tests
 * also cover the defaults of posts and empty messages and the error-message form.
 */
package com.misanix.messagesystem;

import static org.junit.Assert.*;

import org.junit.Test;

public class BasicMessageTest
{
    @Test
    public void headAndPayloadRoundTrip()
    {
        BasicMessage msg = new BasicMessage((byte) 3, (byte) 7, true);
        msg.setID(0x01020304);
        msg.setType(BasicMessage.OK);
        // The buffer is sized for the writes below: 4 + 4 + 8 + 1 for the int, float, double and
        // byte, and 4 + 2 for the two-character string, 23 in all.
        msg.setData(new byte[4 + 4 + 8 + 1 + 4 + 2]);
        msg.writeInt(-5);
        msg.writeFloat(1.5f);
        msg.writeDouble(2.25);
        msg.writeByte((byte) 9);
        msg.writeString("ab");

        // Only the head and the data are copied over, so source, destination, send flag, ID and
        // type must all survive in the head bytes.
        BasicMessage read = new BasicMessage(msg.getHead());
        read.setData(msg.getData());
        assertEquals(7, read.getDestination());
        assertEquals(3, read.getSource());
        assertTrue(read.isSendMessage());
        assertEquals(0x01020304, read.getID());
        assertEquals(BasicMessage.OK, read.getType());
        assertEquals(23, read.getSize());
        assertEquals(-5, read.readInt());
        assertEquals(1.5f, read.readFloat(), 0);
        assertEquals(2.25, read.readDouble(), 0);
        assertEquals(9, read.readByte());
        assertEquals("ab", read.readString());
    }

    @Test
    public void negativeIdAndPostDefaults()
    {
        BasicMessage msg = new BasicMessage((byte) 1, (byte) 2, false);
        // A negative ID must read back unchanged.
        msg.setID(-2);
        assertEquals(-2, msg.getID());
        assertFalse(msg.isSendMessage());
        assertNull(new BasicMessage().readStringSafe());
    }

    @Test
    public void errorMessageCarriesItsText()
    {
        BasicMessage msg = new BasicMessage();
        msg.createErrorMessage("broken");
        assertEquals(BasicMessage.ERROR_MSG, msg.getType());
        // 10 is 4 plus the 6 characters of "broken", the same 4 + length that the string took in
        // the first test.
        assertEquals(10, msg.getSize());
        assertEquals("broken", msg.readString());
        assertTrue(msg.isErrorMessage());
        assertFalse(new BasicMessage().isErrorMessage());
    }
}
