/*
 * Carries a DOM document as the message payload. The sending constructor looks up the destination
 * ID through MessageServer, by the root element's destination attribute, and serializes the
 * document into the data buffer with writeString. readXMLData() reads that string back and parses
 * it into a new DOM, with external entities and external DTD loading turned off.
 */
package com.misanix.messagesystem;

import com.misanix.util.xml.XmlUtils;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.IOException;
import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLMessage extends BasicMessage{
    
    public XMLMessage(){
        super();
        setType(XML_MESSAGE);
    }
    

    /**
     * Used when reading from shared memory; the type comes from the head, so it is not set here.
     */
    public XMLMessage(byte[] head){
        super(head);
    }

    
    public XMLMessage(
            MessageClient source,
            Document  message,
            boolean   send)
    {
        Element root = message.getDocumentElement();
        String dest = root.getAttribute("destination");
        // Needs a created MessageServer whose SharedMemory instance exists, since the ID lookup is
        // a native call.
        byte destinationID = MessageServer.instance().getClientID(dest);
        initParameters( (byte)source.getID()    ,
                destinationID            ,
                send                    );
        setType(XML_MESSAGE);

        setXMLData( message );
    }
    
    private void setXMLData(Document message){
        String str = XmlUtils.getSerialized(message);
        // The buffer must be in place before writeString() fills it; its size is the
        // default-charset byte count of the text plus 4.
        int length = str.getBytes().length + 4;
        byte buf[] = new byte[length];
        setData(buf);
        writeString( str );
    }
    @Override
    public Document readXMLData() throws SAXException{
        DOMParser parser = new DOMParser();
        String s = readString();
        InputSource stringSource = new InputSource( new StringReader( s ) );
        try{
            // Do not resolve external entities or DTDs from incoming messages
            parser.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            parser.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            parser.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            parser.parse( stringSource );
        } catch(IOException ex){
            throw new SAXException( ex.getMessage() );
        } catch(SAXException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new SAXException( ex.getMessage() );
        }
        return parser.getDocument();
    }
}
