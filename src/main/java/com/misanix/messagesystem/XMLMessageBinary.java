/*
 * Serializes a DOM element tree into a compact byte buffer and rebuilds a document from such a
 * buffer. Writing takes two depth-first passes with one TreeWalker: calculateBufferLength sizes
 * the buffer so setData can allocate it exactly, then writeBinaryXMLData fills it in the same
 * element order. Each element is stored as a '<' marker, its name, its text, an attribute count
 * and name/value pairs, then its children and finally a '>' marker. readXMLData reverses this,
 * using the '>' markers to step back up to the parent element.
 */
package com.misanix.messagesystem;

import com.misanix.util.logging.LoggerFactory;
import com.misanix.util.xml.XmlUtils;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;
import org.xml.sax.SAXException;

public class XMLMessageBinary extends BasicMessage {
	/**
	 * The logger.
	 */
	private static final Logger logger = LoggerFactory.instance().make();
	
	/**
	 * Bytes the encoded tree needs; reset to 0 and summed by calculateBufferLength before each
	 * write.
	 */
	protected int			m_XMLMessageBufferSize;

	public XMLMessageBinary()
	{
		setType(XML_MESSAGE_BINARY);
	}
	
	public XMLMessageBinary(byte messageBuffer[])
	{
		super(messageBuffer);
	}
	
	public XMLMessageBinary(MessageClient source, Document message, boolean send)
	{
		this();
		Element root = message.getDocumentElement();
		String dest = root.getAttribute("destination");
		// The root's destination attribute is turned into a client ID through the MessageServer
		// singleton.
		byte destinationID = MessageServer.instance().getClientID(dest);

		initParameters((byte)source.getID(), destinationID, send);
		setXMLData(message);		
	}
	
	public void setXMLData(Document message)
	{
		setXMLData( message.getDocumentElement() );
	}
	
	public void setXMLData(Element root)
	{
		try
		{
			Node doc = root;
			
			// Walk up to the owning document.
			while (doc.getNodeType() != Node.DOCUMENT_NODE)
			{
				doc = doc.getParentNode();
			}
			
			// A detached element has no document ancestor, so the walk above reaches a null parent
			// and the resulting exception is only logged by the catch below.
			DocumentTraversal dt = (DocumentTraversal) doc;
			TreeWalker tw = dt.createTreeWalker(root, NodeFilter.SHOW_ELEMENT, XmlUtils.getElementNodeFilter(), true);

			// Calculate buffer size of the message
			m_XMLMessageBufferSize = 0;
			// The sizing pass must come first because the buffer is allocated at exactly that
			// size; it also leaves the walker back on root, which is where the write pass starts.
			calculateBufferLength(tw);
			byte[] buf = new byte[m_XMLMessageBufferSize];
			setData(buf);
						
			writeBinaryXMLData(tw );
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
	}
	
	private void calculateBufferLength(TreeWalker tw)
	{
		// The 6 matches the '<' and '>' marker bytes plus the 4-byte attribute count, and each
		// string adds its byte length plus 4; for <a x="1">hi</a> that is 6 + 5 + 6 + 5 + 5 = 27
		// bytes.
		m_XMLMessageBufferSize += 6;
		
		Element el = (Element) tw.getCurrentNode();

		m_XMLMessageBufferSize += (el.getNodeName().getBytes().length + 4);
		
		String textData = "";
		NodeList nl = el.getChildNodes();
		for( int i = 0; i < nl.getLength(); i++ )
		{
			Node n = nl.item(i);

			// Only the last direct text child is kept, so mixed content such as a<b/>c stores just
			// "c"; the writer makes the same choice, so the size matches what is written.
			if( n.getNodeType() == Node.TEXT_NODE	)
			{
				textData = n.getNodeValue();
			}
		}
		
		m_XMLMessageBufferSize += (textData.getBytes().length + 4);

		NamedNodeMap attributeMap = el.getAttributes();
		
		for( int i = 0; i < attributeMap.getLength(); i++ )
		{
			Node attr = attributeMap.item(i);
			
			String attrName = attr.getNodeName();
			String attrValue = attr.getNodeValue();
			
			m_XMLMessageBufferSize += (attrName.getBytes().length + 4);
			m_XMLMessageBufferSize += (attrValue.getBytes().length + 4);
		}
		
		Node child = tw.firstChild();
		while( child != null )
		{
			calculateBufferLength(tw);
			child = tw.nextSibling();
		}	
		
		// Returning the walker to this element lets the caller's nextSibling move on to this
		// element's sibling rather than from one of its descendants.
		tw.setCurrentNode( el );		
	}

	@Override
	public Document readXMLData()
	throws SAXException
	{
		Document xmlDoc = XmlUtils.createNewDocument(); 
		
		m_dataBuffer.rewind();
		byte b = m_dataBuffer.get();

		// Only a leading '<' yields content; any other first byte gives an empty document.
		if( b == '<' )
		{
			String elementName = readString();
			String elementData = readString();
			Element parent = xmlDoc.createElement( elementName );
			parent.appendChild( xmlDoc.createTextNode( elementData ) );
			xmlDoc.appendChild( parent );

			int numAtributes = readInt();
			
			for( int i = 0; i < numAtributes; i++ )
			{
				String attrName = readString();
				String attrValue = readString();
				parent.setAttribute( attrName, attrValue );
			}
		
			doReadBinaryXMLData( parent );
		}
		
		return xmlDoc;
	}
	
	private void doReadBinaryXMLData(Element parent)
	{
		while( m_dataBuffer.hasRemaining() )
		{
			// Each '<' reads one element and makes it the new parent, so later elements nest under
			// it until a '>' climbs back up; bytes other than the two markers are skipped.
			byte token = m_dataBuffer.get();
			
			if( token == '<' )
			{
				String elementName = readString();
				
				String elementData = readString();
				
				Element child = XmlUtils.addElement( parent, elementName, elementData );
								
				// Read the number of attributes
				int numAtributes = readInt();
				
				for( int i = 0; i < numAtributes; i++ )
				{
					String attrName = readString();
					String attrValue = readString();
					
					child.setAttribute( attrName, attrValue );
				}
				
				parent = child;
			}
			else if( token == '>' )
			{
				// Close the last tag unless at the document level
				if( parent.isSameNode( parent.getOwnerDocument().getDocumentElement() ) == false )
				{
					// The root's own closing '>' leaves parent on the root, so the loop ends with
					// the tree complete.
					parent = (Element) parent.getParentNode();
				}
			}
		}
	}
	
	private void writeBinaryXMLData(TreeWalker tw)
	{
		writeByte((byte)'<');
		
		Element el = (Element) tw.getCurrentNode();

		// Write element name
		String elementName = el.getNodeName();
		writeString( elementName );
		
		// Write element data
		String textData = "";
		NodeList nl = el.getChildNodes();
		for( int i = 0; i < nl.getLength(); i++ )
		{
			Node n = nl.item(i);

			if( n.getNodeType() == Node.TEXT_NODE	)
			{
				textData = n.getNodeValue();
			}
		}
		
		writeString( textData );
		
		// Write the attributes
		NamedNodeMap attributeMap = el.getAttributes();
		// The count comes before the pairs so the reader knows how many strings to take before the
		// children start.
		writeInt( attributeMap.getLength() );
		
		for( int i = 0; i < attributeMap.getLength(); i++ )
		{
			Node attr = attributeMap.item(i);
			
			String attrName = attr.getNodeName();
			String attrValue = attr.getNodeValue();
			
			writeString( attrName );
			writeString( attrValue );
		}
		
		Node child = tw.firstChild();
		
		while( child != null )
		{
			writeBinaryXMLData(tw);
			child = tw.nextSibling();
		}
		
		// This marker is what makes doReadBinaryXMLData step back to the parent.
		writeByte((byte)'>');
		
		tw.setCurrentNode( el );		

	}
	
	/**
	 * Visits the same elements, text and attributes in the same order as writeBinaryXMLData, but
	 * writes nothing and keeps no result.
	 */
	private void writeBinaryXMLDataEmulated(TreeWalker tw)
	{
		Element el = (Element) tw.getCurrentNode();

		// Element name
		String elementName = el.getNodeName();
		
		// Element data
		String textData = "";
		NodeList nl = el.getChildNodes();
		for( int i = 0; i < nl.getLength(); i++ )
		{
			Node n = nl.item(i);

			if( n.getNodeType() == Node.TEXT_NODE	)
			{
				textData = n.getNodeValue();
			}
		}
		
		// Element attributes
		NamedNodeMap attributeMap = el.getAttributes();
		
		for( int i = 0; i < attributeMap.getLength(); i++ )
		{
			Node attr = attributeMap.item(i);
			
			String attrName = attr.getNodeName();
			String attrValue = attr.getNodeValue();
		}
		
		Node child = tw.firstChild();
		
		while( child != null )
		{
			writeBinaryXMLDataEmulated(tw);
			child = tw.nextSibling();
		}
		
		tw.setCurrentNode( el );		

	}
}
