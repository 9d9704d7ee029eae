package com.misanix.util.xml;

import com.misanix.util.FileUtils;
import com.misanix.util.logging.LoggerFactory;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

//****************************************************************************
//
//! Utility class for common XML operations such as node traversals, etc.
/*! Note that this class depends on Xerces's com.sun.org.apache.xerces.internal.parsers.DOMParser
  class, which simplifies parsing substantially... */
public class XmlUtils
{
  private static final Logger logger = LoggerFactory.instance().make();

  //****************************************************************************
  //
  //! An object that can initialize itself from an XML element.
  public interface XmlParsable
  {
    /**
     * Classes used through compileListOfXmlParsables need a no-argument constructor, since they
     * are created reflectively.
     */
    public boolean readXml(Element thisRoot);
  }

  //****************************************************************************
  //
  //! Static helper class.
  //  
	static class XmlUtilsHelper
  {
    /**
     * CUSTOM and NUMBER_FORMAT_ERROR carry the caller's own message text.
     */
    enum LoggingType { MISSING_NODE, MULTIPLE_NODE, MISSING_ATTRIBUTE, NUMBER_FORMAT_ERROR, CUSTOM };

    //**************************************************************************
    //
    //! Generates a logging string based on an error that occurred.
    // 
    private static String generateLoggingString(String incorrectNode, String parentNode, LoggingType loggingMessage,
                                                String specialMessage)
    {
      String message = "";
      
      // specialMessage is kept only for CUSTOM and NUMBER_FORMAT_ERROR. The three standard types
      // below overwrite it with their own text.
      if(specialMessage != null && specialMessage.length() > 0)
        message = specialMessage;

      ////////////////////////////////
      // Node missing (also used when no logging type is given)
      if(loggingMessage == null || loggingMessage == LoggingType.MISSING_NODE)
      {
        message = "Node <" + incorrectNode + "> was not found";
      }
      
      ////////////////////////////////
      // Node exists more than once
      else if(loggingMessage == LoggingType.MULTIPLE_NODE)
      {
        message = "Multiple occurences of node <" + incorrectNode + ">";
      }
      
      ////////////////////////////////
      // Attribute was not found
      else if(loggingMessage == LoggingType.MISSING_ATTRIBUTE)
      {
        message = "Missing attribute \"" + incorrectNode + "\"";
      }
      
      // 
      // Add some information about the parent node if it exists
      if(parentNode != null && parentNode.length() > 0)
        message += " under <" + parentNode + ">";

      //
      //
      ////////////////////////////////      
      // Some information about the origin of this error
      message += "\r\n";
      Throwable t = new Throwable();
      int trace_size = t.getStackTrace().length;
      
      // Frame 0 is this method and frame 1 is logWarning or logError, so frames 2 and 3 are the
      // code that asked for the log and its caller. Calling this method from any other depth
      // shifts which frames are shown.
      if(trace_size > 3)
      {
        message += "\tat " + t.getStackTrace()[2] + "\r\n";
        message += "\tat " + t.getStackTrace()[3];
      }
      else if(trace_size == 3)
      {
        message += "\tat " + t.getStackTrace()[2];
      }
      
      return message;
    }
    
    //**************************************************************************
    //
    //! Logs a generated message as a warning.
    //  
    public static void logWarning(String incorrectNode, String parentNode, LoggingType loggingMessage,
                                  String specialMessage)
    {
      String str = generateLoggingString(incorrectNode, parentNode, loggingMessage, specialMessage);
      logger.warn(str);
    }

    //**************************************************************************
    //
    //! Logs a generated message as an error.
    //  
    public static void logError(String incorrectNode, String parentNode, LoggingType loggingMessage,
                                String specialMessage)
    {
      String str = generateLoggingString(incorrectNode, parentNode, loggingMessage, specialMessage);
      logger.error(str);
    }

    //**************************************************************************
    //
    //! Follows the remaining path tokens and returns the first matching element, or null.
    public static Element getFirstElement(StringTokenizer stk, NodeList nl)
    {
      Element rVal = null;
  
      if(stk.hasMoreTokens())
      {
        if(nl.getLength()>0)
        {
          Element e = (Element)nl.item(0);
          // Each step only descends into the first match of the previous step, at any depth below
          // it. For "a/b", if the first <a> has no <b>, null is returned even when a later <a> has
          // one.
          NodeList nl2 = e.getElementsByTagName(stk.nextToken());
          rVal = getFirstElement(stk, nl2);
        }
      }
      else
      {
        if(nl.getLength()>0)
        {
          Element e = (Element)nl.item(0);
          rVal = e;
        }
      }
      return rVal;
    }

    //****************************************************************************
    //
    //!  Apply a transform to the given XML stream and get the result.
    public static boolean doTransform(Map<String,String> params,
                                      InputStream xmlStream,
                                      InputStream xslStream,
                                      Result result)
    {
      boolean rval = false;
      try
      {
        StreamSource xmlSource = new StreamSource(xmlStream);
        StreamSource xslSource = new StreamSource(xslStream);
        
        TransformerFactory xformFactory  = TransformerFactory.newInstance(); 
        Transformer idTransform = xformFactory.newTransformer(xslSource);
        
        // Parameters are set before transform runs, so the stylesheet sees them. A null map means
        // none are set.
        if(params != null)
        {
          Iterator<String> it = params.keySet().iterator();
          while(it.hasNext())
          {
            String key = it.next();
            String value = params.get(key);
            idTransform.setParameter(key, value);
          }
        }
        
        idTransform.transform(xmlSource, result);
        rval = true;
      }
      catch (TransformerConfigurationException e)
      {
        logger.error("Unable to  use transformer configuration", e);
      }
      catch (TransformerException e)
      {
        logger.error("Unable to do Transform", e);
      }
      catch (OutOfMemoryError e) {
          logger.error("Unable to do Transform", e);
      }
      catch (Exception e)
      {
        logger.error("Unable to do Transform", e);
      }
      return rval;
    }
    
    //****************************************************************************
    //
    //! Serializes the element to the writer with UTF-8 encoding and pretty print.
    protected static void write(final Writer writer, final Element element) throws IOException
    {
      write(writer, element, "UTF-8", true);
    }
    
    //**************************************************************************
    //
    //! Serializes the element to the writer with the given encoding and pretty print.
    //  
    protected static void write(final Writer writer, final Element element, final String encoding) throws IOException
    {
      write(writer, element, encoding, true);
    }
    
    //**************************************************************************
    //
    //! Serializes the element to the writer with UTF-8 encoding.
    //  
    protected static void write(final Writer writer, final Element element, final boolean prettyPring) throws IOException
    {
      write(writer, element, "UTF-8", prettyPring);
    }

    //****************************************************************************
    //
    //! Serializes the element to the writer using DOM Level 3 Load and Save.
    protected static void write(final Writer writer, 
                                final Element element,
                                final String encoding,
                                final boolean prettyPrint ) throws IOException
    {
      // The serializer is obtained from the owner document, so a null element or one with no owner
      // document is rejected with IOException.
      if (element != null && element.getOwnerDocument() != null)
      {          
        DOMImplementation domImpl = element.getOwnerDocument().getImplementation();
              
        // The cast assumes the owner document's DOM implementation supports Load and Save 3.0.
        DOMImplementationLS domImplLS = (DOMImplementationLS) domImpl.getFeature("LS", "3.0");
            
        //create the serializer
        LSSerializer serializer = domImplLS.createLSSerializer();
        
        //enable pretty printer
        serializer.getDomConfig().setParameter("format-pretty-print", prettyPrint);
        // Lines are ended with the platform separator rather than a fixed one.
        serializer.setNewLine(System.getProperty("line.separator"));
        
        //create the serializer output
        LSOutput serializerOut = domImplLS.createLSOutput();
        serializerOut.setEncoding(encoding);
        serializerOut.setCharacterStream(writer);
        
        //serialize the document into the writer
        serializer.write(element, serializerOut);
        
        // Flushed so output in a buffering writer reaches its target before the caller reads it.
        writer.flush();
      }
      else
        throw new IOException("Element incorrect!");
    }
  }  // End of XmlUtilsHelper...
  
  // for filtering on element nodes...
  static private class ElementNodeAcceptor implements NodeFilter
  {
    /**
     * FILTER_SKIP, not FILTER_REJECT. In a TreeWalker, REJECT would hide a node's whole subtree,
     * while SKIP still visits its children. In a NodeIterator both behave the same.
     */
    public short acceptNode(Node n)
    {
      if (n.getNodeType() == Node.ELEMENT_NODE)  // only looking for elements
        return NodeFilter.FILTER_ACCEPT;
      else 
        return NodeFilter.FILTER_SKIP;
    }
  }
  /**
   * The filter has no state, so one instance is shared by all callers.
   */
  static private ElementNodeAcceptor m_filterNodeAcceptor = new ElementNodeAcceptor();
  
  public static NodeFilter getElementNodeFilter()
  {
	  return m_filterNodeAcceptor;
  }

  //**************************************************************************
  //
  //!  Accepts only the Elements that match a given tagname and attribute value.
  public static class ElementAttrNodeFilter implements NodeFilter
  {
    private String m_tagName;
    private String m_attrName;
    private String m_attrValue;

    public ElementAttrNodeFilter(String tagName, String attrName, String attrValue)
    {
      m_tagName = tagName;
      m_attrName = attrName;
      m_attrValue = attrValue;
    }

    @Override
    public short acceptNode(Node node)
    {
      if(node instanceof Element)
      {
        Element element = (Element)node;
        // Names are compared as written in the document, so prefixed tags need their prefix, e.g.
        // "mpp:if". m_attrValue must not be null.
        if(element.getNodeName().equals(m_tagName) && m_attrValue.equals(element.getAttribute(m_attrName)))
          return NodeFilter.FILTER_ACCEPT;
      }
      return NodeFilter.FILTER_SKIP;
    }
  }

  //**************************************************************************
  //
  //!  Parses the given string and returns its document element.
  public static Element parseString(String strToParse) throws IOException, SAXException
  {
    Element docElement = null;
     
    DOMParser parser = new DOMParser();
    // Same entity and DTD settings as the shared builder. A fresh parser per call means no shared
    // state and no lock.
    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    InputSource stringSource = new InputSource(new StringReader(strToParse));
    parser.parse(stringSource);
    
    Document doc = parser.getDocument();
    docElement = doc.getDocumentElement();
    
    return docElement;
  }

  //****************************************************************************
  //
  //! Configures the factory so that external entities and external DTDs are not loaded.
  private static void disableExternalEntities(DocumentBuilderFactory factory) throws ParserConfigurationException
  {
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
  }

  //****************************************************************************
  //
  //! Parses an XML document from the given string.
  public static Document readFromString(String documentContent) throws SAXException
  {
    Document document = null;
    
    // A DocumentBuilder is not thread-safe, so the shared builder is created and used for parsing
    // under mLock.
    synchronized(mLock)
    {
      // Whichever of readFromString, readFromFile or createNewDocument runs first creates the
      // shared builder. Its factory settings then apply to every later parse, e.g. deferred node
      // expansion is turned off only when createNewDocument got there first.
      if(m_DocumentBuilder == null) 
      {
        DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
        
        try
        {
          // External general and parameter entities and external DTDs are not loaded, so parsing
          // reads nothing beyond the given content.
          disableExternalEntities(docBuildFactory);
          m_DocumentBuilder = docBuildFactory.newDocumentBuilder();
        }
        catch(ParserConfigurationException e)
        {
          logger.error("Unable to setup parser", e);
        }
      }
      
      try
      {
        InputSource is = new InputSource( new StringReader(documentContent) );
        document = m_DocumentBuilder.parse(is);
      }
      catch(IOException e)
      {
        logger.warn("IOexception in XmlUtils", e);
        // The IOException is rewrapped so callers only need to handle SAXException.
        throw new SAXException("IoExcpetion from string", e);
      }
    }
    
    return document;
  }
   
  //****************************************************************************
  //
  //! Reads an XML document from the given file path.
  public static Document readFromFile(String uri) throws SAXException
  {
    try 
    {
      NamedInputStream is = new NamedInputStream(uri, new FileInputStream(uri));
      return readFromFile(is);
    } 
    catch(FileNotFoundException e) 
    {
      logger.error("Could not read from URI: " + uri, e);
      throw new SAXException("Could not read from URI: " + uri, e);
    }
  }
  
  //****************************************************************************
  //
  //! Create an xml document from a remote XML path.
  /*! */
  public static Document readFromURL(URL resource) throws SAXException
  {
    try 
    {
      // openStream failures are logged and turned into SAXException.
      NamedInputStream is = new NamedInputStream(resource.toExternalForm(), resource.openStream());
      return readFromFile(is);
    } 
    catch(IOException e) 
    {
      logger.error("Could not read from URL: " + resource.toExternalForm(), e);
      throw new SAXException("Could not read from URI: " + resource.toExternalForm(), e);
    }
  }
  
  //****************************************************************************
  //
  //! Read an XML document from a file
  /*! Reads an XML document from a file.
   *
   *  \param file   File object linking to the xml file
   * 
   *  \return The parsed XML document, or null if the file could not be read */
  public static Document readFromFile(File file) throws SAXException
  {
    try 
    {
      // getCanonicalPath may throw IOException, which is handled by the second catch. This
      // overload returns null on I/O failure, while parse errors still propagate as SAXException.
      NamedInputStream is = new NamedInputStream(file.getCanonicalPath(), new FileInputStream(file));
      return readFromFile(is);
    } 
    catch(FileNotFoundException e) 
    {
      logger.error("Could not read file: " + file.getAbsolutePath(), e);
    }
    catch(IOException e)
    {
      logger.error("Could not resolve file path: " + file.getAbsolutePath(), e);
    }
    return null;
  }
  
  //****************************************************************************
  //
  //! Replaces in the given document all occurrences of the variables defined
  // in the variable file (lines of the form key=value)
  /*! 
   *  \param basePath   The directory in which the variable file is located 
   *  \param variableFile   The variable file. 
   *  \param doc   The document to expand. 
   * 
   *  \return The parsed XML document with variable values replaced*/
  public static Document substituteVariables(File basePath, String variableFile, Document doc)
  {
    HashMap<String,String> variables = new HashMap<String,String>();
    
    // Read the variables
    File f = new File(basePath, variableFile);
    
    // A missing variable file returns null and leaves doc untouched.
    if(!f.exists())
    {
      logger.error("Variablefile not found: " + f.getAbsolutePath());
      return null;
    }
    
    try 
    {
      FileReader reader = new FileReader(f);
      BufferedReader buffer = new BufferedReader(reader);

      String line;
      
      while((line = buffer.readLine()) != null)
      {
        // Each line is split on '=' and empty tokens are skipped, so "a==b" maps a to b. For
        // "a=b=c" only b is kept. A line without a variable and a value is skipped.
        StringTokenizer t = new StringTokenizer(line, "=");
        if(t.countTokens() < 2)
          continue;
        String variable = t.nextToken();
        String value    = t.nextToken();
        variables.put(variable, value);
      }
      buffer.close();
    }
    catch(IOException e)
    {
      logger.error("Trouble reading file: " + f.getAbsolutePath(), e);
      return null;
    }

    String serialized;
    
    try 
    {
      serialized = getSerialized(doc);
      
      Iterator<String> it = variables.keySet().iterator();
      
      while(it.hasNext())
      {
        String key = it.next();
        String value = variables.get(key);
        // Replacement is plain text over the whole serialized document, including tag and
        // attribute names. Keys are applied in HashMap order, so the outcome for keys that contain
        // one another depends on that order. Example: X=1 turns <a>X</a> into <a>1</a>.
        serialized = serialized.replace(key, value);
      }
      
      // The replaced text is parsed again. A parse failure is logged and null is returned.
      return readFromString(serialized);
    } 
    catch(SAXException e) 
    {
      logger.error("Error expanding variables in includefile " + basePath + '/' + variableFile, e);
    }
    
    return null;
  }  
  
  //****************************************************************************
  //
  //! Parses the named stream with the shared document builder.
  private static Document readFromFile(NamedInputStream namedStream) throws SAXException
  {
    Document document = null;
    
    synchronized(mLock)
    {
      if(m_DocumentBuilder == null) 
      {
        DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
        docBuildFactory.setValidating(false);
        
        try
        {
          disableExternalEntities(docBuildFactory);
          m_DocumentBuilder = docBuildFactory.newDocumentBuilder();
        }
        catch(ParserConfigurationException e)
        {
          logger.error("Unable to setup parser", e);
        }
      }
      
      try
      {
        document = m_DocumentBuilder.parse(namedStream.getInputStream());
      }
      catch(IOException e)
      {
        logger.error("Trouble reading file:  " + namedStream.getName(), e);
        throw new SAXException(e.getMessage());
      }
    }
    
    return document;
  }
  
  //****************************************************************************
  //
  //! Serializes the given XML element to a string with the default encoding.
  /*! Pretty print is enabled. */
  public static String getSerialized( final Element element )
  {
    String encoding = null;
    return getSerialized(element, encoding);
  }

  //****************************************************************************
  //
  //! Serializes the given XML element to a string with given encoding.
  /*! Pretty print is enabled. */
  private static String getSerialized( final Element element, final String encoding )
  {
    StringWriter writer = new StringWriter();
    
    // DOM3LS implementation...
    
    try
    {
      // A null encoding leaves the choice to the serializer. On IOException (null or detached
      // element) the trace is printed and an empty string is returned.
      XmlUtilsHelper.write(writer, element, encoding, true);      
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    
    return writer.toString();
  }
  
  //****************************************************************************
  //
  //! Serializes the XML document to a string with the default encoding.
  /*! Pretty print is enabled. */
  public static String getSerialized( final Document doc )
  {   
    // A null document gives an empty string.
    if(doc != null)
      return getSerialized(doc.getDocumentElement());
    else
      return "";
  }
  
  //****************************************************************************
  //
  //! Stores the given XML element to the file specified by fileName
  public static boolean writeToDisk( final Element element, final String fileName )
  {
    boolean retVal = true;
    BufferedWriter bw = null; 
    
    try 
    { 
      // The writer is closed in the finally block on both success and failure.
      // Written in UTF-8, the encoding that the XML declaration names.
      bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8));
      XmlUtilsHelper.write(bw, element);
    } 
    catch ( IOException e ) 
    { 
      logger.error("Failed to write element " + element.getNodeName() + " to file " + fileName, e);
      retVal = false;
    } 
    finally 
    { 
      if ( bw != null ) 
      {
        try 
        {
          bw.close();
        } 
        catch ( IOException e ) 
        {
          logger.error("Failed to close file " + fileName, e);
        }
      }
    }    
    
    return retVal;
  }
  
  //****************************************************************************
  //
  //! Stores the given XML document to the file specified by fileName
  public static boolean writeToDisk( final Document xmlDoc, final String fileName )
  {
    return writeToDisk(xmlDoc.getDocumentElement(), fileName);
  }
 
  //****************************************************************************
  //
  //!  Creates an empty Document object.
  //  
  public static Document createNewDocument()
  {
    Document rDoc = null;
    
    synchronized(mLock)
    {
      if(m_DocumentBuilder == null)
      { 
        try
        {
          m_DocumentBuilderFactory = DocumentBuilderFactory.newInstance();
          // disable deferred node expansion...
          m_DocumentBuilderFactory.setAttribute("http://apache.org/xml/features/dom/defer-node-expansion",Boolean.FALSE);   
          disableExternalEntities(m_DocumentBuilderFactory);
          m_DocumentBuilder = m_DocumentBuilderFactory.newDocumentBuilder();
        }
        catch(FactoryConfigurationError e)
        {
          logger.error("", e);
        }
        catch(ParserConfigurationException e)
        {
          logger.error("", e);
        }
        catch(NullPointerException e)
        {
          logger.error("", e);
          // On NullPointerException null is returned, instead of a document.
          return rDoc;
        }
      }
    }
    
    synchronized(mLock)
    {
      rDoc = m_DocumentBuilder.newDocument();
    }
    
    return rDoc;
  }
  
  //****************************************************************************
  //
  //!  Creates an element for an empty document which can be added to with other methods in this class.
  public static Element createNewDocumentElement(String rootElementName)
  {
    Document doc = createNewDocument();
    Element element = doc.createElement(rootElementName);
    // A document holds only one document element, so each call creates its own document.
    doc.appendChild(element);
    return element;
  }

  //****************************************************************************
  //
  //! Add an empty XML element 
  public static Element addEmptyElement(Node root, String nodeName)
  {
    Element newElement = null;
    
    try
    {  
      // A Document has no owner document. Passing one as root ends in the catch and null is
      // returned, so root elements are made with createNewDocumentElement.
      Document xmlDoc = root.getOwnerDocument();
      newElement = xmlDoc.createElement(nodeName);
      root.appendChild(newElement);
    }
    catch ( Exception e )
    {
      if ( root == null )
        logger.error("Trying to add element '" + nodeName + "' to null parent node!", e);
      else
        logger.error("Unable to add the empty element named " + nodeName + " to the node " + root.getNodeName(), e);
    }
    
    return newElement; 
  }
  
  //****************************************************************************
  //
  //! Add an empty XML element carrying the given attribute
  public static Element addElementWithAttribute(Node root, 
                                                String nodeName, 
                                                String attributeName,
                                                String attributeValue )
  {
    Element element = addEmptyElement(root, nodeName);
    
    if ( element != null )
    {
      addAttribute(element, attributeName, attributeValue);
    }
    
    return element;
  }
  
  //****************************************************************************
  //
  //! add an XML element and set its chardata to string
  public static Element addElement(Node root, String nodeName, String nodeValue)
  {
    Element newElement = null;
    
    try
    {        
      Document xmlDoc = root.getOwnerDocument();
      newElement = xmlDoc.createElement(nodeName);
      
      newElement.appendChild(xmlDoc.createTextNode(nodeValue));
      root.appendChild(newElement);
    }
    catch ( Exception e )
    {
      logger.error("Unable to add node " + nodeName + " with node value: " + nodeValue + ", to " + root.getNodeName(), e);
    }
    
    return newElement;
  }
  
  //****************************************************************************
  //
  //! add an XML element and set its cardata to an int
  public static Element addElement(Node root, String nodeName, int nodeValue)
  {
    String nodeValueStr = Integer.toString(nodeValue);
    return addElement(root, nodeName, nodeValueStr);
  }
  
  //****************************************************************************
  //
  //! add an XML element and set its cardata to a float
  public static Element addElement(Node root, String nodeName, float nodeValue)
  {
    // Float.toString gives e.g. "1.5" or "1.0E10". Both forms are read back by the
    // parseFloat-based getters.
    String nodeValueStr = Float.toString(nodeValue);
    return addElement(root, nodeName, nodeValueStr);
  }
  
  //****************************************************************************
  //
  //! add an XML element and set its chardata to a boolean value
  public static Element addElement(Node root, String nodeName, boolean nodeValue)
  {
    String nodeValueStr;
    
    if(nodeValue)
      nodeValueStr = "true";
    else
      nodeValueStr = "false";
    
    return addElement(root, nodeName, nodeValueStr);
  }
  
  //****************************************************************************
  //
  //! imports an XML node in to a new or existing document
  public static Node importNode(Node root, Node nodeToAdd)
  {
    Node nodeToAddConverted = null;
    
    try 
    {
      Document doc = null;
      // A Document creates its own nodes. Any other node uses its owner document.
      if(root.getNodeType() == Node.DOCUMENT_NODE)
        doc = (Document)root;
      else
        doc = root.getOwnerDocument();
      
      // A deep copy is made. nodeToAdd stays where it was.
      nodeToAddConverted = doc.importNode(nodeToAdd, true);
      root.appendChild(nodeToAddConverted);
    }
    catch ( Exception e )
    {
      if (nodeToAdd != null && root != null)
        logger.error("Unable to import node " + nodeToAdd.getNodeName() + ", to " + root.getNodeName(), e);
      else
        logger.error("Invalid (null) parameter to importNode().", e);
    }
    
    return nodeToAddConverted;
  }
  
  //****************************************************************************
  //
  //! imports a list of XML nodes into a new or existing document
  public static void importNodes(Node root, Collection<Element> elementsToAdd)
  {
    // Nodes are imported one by one. A failure is logged for that node and the rest are still
    // imported.
    for(Element node : elementsToAdd)
      importNode(root, node);
  }

  // Replaces oldchild with copies of all newChildren, in order.
  public static boolean replaceNodeTemp(Node parent, List<? extends Node> newChildren, Node oldchild)
  {       
    boolean ok = true;
    for (Node newChild : newChildren)  
    {
      // Each new child is copied into parent's document and inserted before oldchild, so list
      // order is kept: [a, b] ends up as a, b where oldchild stood.
      Node adoptedChild = parent.getOwnerDocument().importNode(newChild, true);
      ok &= null != parent.insertBefore(adoptedChild, oldchild) ; 
    }
    // oldchild is removed last because it is the anchor for the inserts above.
    ok &= null != parent.removeChild(oldchild);
    
    return ok;
  } 
  
  //****************************************************************************
  //
  //! Replace node
  public static boolean replaceNode(Node parent, Node newChild, Node oldChild) throws NullPointerException
  {
    // Either child being null is reported as NullPointerException. A null parent fails the same
    // way below.
    if(newChild != null && oldChild != null)
    {
      Node adoptedChild = parent.getOwnerDocument().importNode(newChild, true);
      // replaceChild returns the replaced child on success.
      Node temp = parent.replaceChild(adoptedChild, oldChild);
      
      if(temp != null)
        return true;
      else
        XmlUtilsHelper.logError(oldChild.getNodeName(), parent.getNodeName(), 
                                                             XmlUtilsHelper.LoggingType.CUSTOM, "Error replacing node: " + oldChild.getNodeName());
    }
    else
      throw new NullPointerException();  
    
    return false;
  }
  
  //****************************************************************************
  //
  //! Remove a DOM element
  public static void removeElement(Element root, String nodeToRemove, boolean allNodes)
  {
    // getElementsByTagName matches at any depth, so each match is removed from its own parent.
    NodeList nl = root.getElementsByTagName(nodeToRemove);
    int numberOfNodes = nl.getLength();      
    
    // If we allow for deletion of multiple nodes and we find more than one
    if(numberOfNodes > 1 && allNodes)
    {
      // the node list is live, so remove from the end to keep earlier indexes valid
      for(int i=numberOfNodes-1; i>=0; --i)
      {
        Node n = nl.item(i);
        n.getParentNode().removeChild(n);
      }
    }
    // We want just to remove one single node but we've found more than one
    else if(numberOfNodes > 1 && !allNodes)
    {
      // With allNodes false, only the first match in document order is removed.
      Node n = nl.item(0);
      n.getParentNode().removeChild(n);
    }
    // We've found traversed one single node
    else if(numberOfNodes == 1)
    {
      Node n = nl.item(0);
      n.getParentNode().removeChild(n);
    }
    else
      XmlUtilsHelper.logWarning(nodeToRemove, root.getNodeName(), XmlUtilsHelper.LoggingType.MISSING_NODE, null);
  }

  //****************************************************************************
  //
  //! add attribute to an XML element
  public static void addAttribute(Element root, String name, String value)
  {
    // Overwrites any existing value of the attribute.
    root.setAttribute(name, value);
  }

  //****************************************************************************
  //
  //! add attribute to an XML element
  public static void addAttribute(Element root, String name, int value)
  {
    String valueStr = Integer.toString(value);
    addAttribute(root, name, valueStr);
  }

  //****************************************************************************
  //
  //! add attribute to an XML element
  public static void addAttribute(Element root, String name, float value)
  {
    String valueStr = Float.toString(value);
    addAttribute(root, name, valueStr);
  }

  //****************************************************************************
  //
  //! add attribute to an XML element
  public static void addAttribute(Element root, String name, boolean value)
  {
    String valueStr;
    
    if(value)
      valueStr = "true";
    else
      valueStr = "false";
    
    addAttribute(root, name, valueStr);
  }
  
  //****************************************************************************
  //
  //! adds an XML attribute to a node
  public static void importAttribute(Element root, Attr attr)
  {
    // An attribute's value is always carried over by importNode, whatever the deep flag.
    Attr importedAttr = (Attr)root.getOwnerDocument().importNode(attr, false);
    // An existing attribute with the same name is replaced.
    root.setAttributeNode(importedAttr);
  }

  //****************************************************************************
  //
  //! sets the value of the xml element at the given path
  public static boolean setElementValue(Element root, String path, int value)
  {
    return setElementValue(root, path, Integer.toString(value));
  }

  //****************************************************************************
  //
  //! sets the value of the xml element at the given path
  public static boolean setElementValue(Element root, String path, float value)
  {
    return setElementValue(root, path, Float.toString(value));
  }

  //****************************************************************************
  //
  //! sets the value of the xml element at the given path
  public static boolean setElementValue(Element root, String path, boolean value)
  {
    // Boolean.toString gives the same "true"/"false" as the boolean overloads of addElement and
    // addAttribute.
    return setElementValue(root, path, Boolean.toString(value));
  }

  //****************************************************************************
  //
  //! sets the value of the xml element at the given path
  public static boolean setElementValue(Element root, String path, String value)
  {
    boolean rVal = true;
    Element e = getFirstElementbyPath(root, path);

    // False here means the path matched nothing. A false from the call below can also mean the
    // element had no text child and one was appended.
    if(e == null)
      rVal = false;
    else
      rVal = setElementValue(e, value);

    return rVal;
  }

  //****************************************************************************
  //
  //! sets the value of all text child nodes; appends a text node if there is none
  /*! Returns true only if an existing text child node was set. */
  public static boolean setElementValue(Node n, String value)
  {
    boolean rVal = false;
    NodeList children = n.getChildNodes();
    
    // Every text child is overwritten, not just the first.
    for(int i=0; i<children.getLength(); ++i)
    {			  
      if(children.item(i).getNodeType() == Node.TEXT_NODE)
      {
        try
        {
          children.item(i).setNodeValue(value);
          rVal = true;
        }
        catch(DOMException e)
        {
          logger.error("Unable to set element value: " + value + " to node: " + n.getNodeName(), e);
          rVal = false;
        }
      }
    }
    
    // No text child was set, so the value is appended as a new text node. False is still returned,
    // even though the element now holds the value.
    if(!rVal)
    {
      Node valueNode = n.getOwnerDocument().createTextNode(value);
      n.appendChild(valueNode);
    }
    
    return rVal;
  }

  //****************************************************************************
  //
  //!  Filters Elements in document that match filter.
  public static NodeList getElements(Element root, NodeFilter filter)
  {
    DocumentTraversal traversal = (DocumentTraversal) root.getOwnerDocument();
    // The iterator starts at root itself, so root is returned as well when the filter accepts it.
    // The true flag expands entity references, so elements inside them are visited too.
    NodeIterator nodeIterator = traversal.createNodeIterator(root, NodeFilter.SHOW_ELEMENT, filter, true);
    
    NodeListImpl nodeList = new NodeListImpl();
    nodeList.fill(nodeIterator);
    
    return nodeList; 
  }

  //****************************************************************************
  //
  //!  Returns child elements of the given parent, optionally recursively.
  public static List<Element> getChildElements(Node parent, boolean recursive)
  {                                         
    List<Element> rVal = new ArrayList<Element>();
    Element thisNode = null;
   
    short nodeType = parent.getNodeType();
    if(nodeType == Node.DOCUMENT_NODE)
    {
      // For a Document, the document element counts as its only child. Non-recursive mode stops
      // here; in recursive mode the walk below returns the document element first.
      thisNode = ((Document)parent).getDocumentElement();  
      
      if ( !recursive)
        rVal.add(thisNode); // add the document element as a child
      if ( !recursive)
      	return rVal;
    }
    else if(nodeType == Node.ELEMENT_NODE)
    {
      thisNode = (Element)parent;
    }
    else // Can only add to document or element
      return rVal;

    // get all descendants...
	List<Element> otherList = getChildElements(thisNode, m_filterNodeAcceptor, recursive);
	  
	// add all subelements...
	rVal.addAll(otherList);
    
    return rVal; 
  }

  //****************************************************************************
  //
  //!  Returns child elements of the given parent with a certain tagName, optionally recursively.
  public static List<Element> getChildElements(Node parent, String tagName, boolean recursive)
  {                                      
    List<Element> rVal = new ArrayList<Element>();
    Element thisNode   = null;
    
    short nodeType = parent.getNodeType();    
    if(nodeType == Node.DOCUMENT_NODE)
    {
      thisNode = ((Document)parent).getDocumentElement(); 
      
      // The document element is included only if its name matches tagName; in recursive mode
      // the walk below returns it.
      if ( !recursive && thisNode.getNodeName().equals(tagName))
      	rVal.add(thisNode);  // we are dealing with the document element as a child...
      
      if ( !recursive)
      	return rVal;
    }
    else if(nodeType == Node.ELEMENT_NODE)
    {
      thisNode = (Element)parent; 
    }
    else // Can only add to document or element
      return rVal;
    
    NodeFilter filter = new NodeFilter()
    {
      public short acceptNode(Node n)
      {
        // tagName is matched against the qualified node name, including any prefix.
        if(n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tagName))
          return NodeFilter.FILTER_ACCEPT;
        else
          return NodeFilter.FILTER_SKIP;
      }
    };
    
    List<Element> otherList = getChildElements(thisNode, filter, recursive);
    rVal.addAll(otherList);
    
    return rVal; 
  }

  //****************************************************************************
  //
  //!  Returns child elements of the given parent with a certain tagName AND attribute value, optionally recursively.
  public static List<Element> getChildElements(Node parent, String tagName, String attrName, String attrValue, boolean recursive)
  {
    List<Element> children = getChildElements(parent, tagName, recursive);

    for (int x = 0; x < children.size();) {
        Element child = children.get(x);
        // attrValue must not be null, since equals is called on it.
        if(!attrValue.equals(child.getAttribute(attrName)))
        {
            // The index only advances when the child is kept, because remove shifts the next
            // element down into slot x.
            children.remove(child);
        }
        else
            x++;
    }
    
    return children;
  }
  
  //****************************************************************************
  //
  //!  Returns child elements of the given parent matching a given filter, optionally recursively.
  public static List<Element> getChildElements(Element parent, NodeFilter filter, boolean recursive)
  {
    // The whole subtree of parent is walked even in non-recursive mode, and only direct children
    // are kept afterwards. In recursive mode parent itself is in the result when the filter
    // accepts it. For example, a tag filter for "x" applied to an <x> element returns that element
    // first.
    List<Element> rVal = new ArrayList<Element>();
    
    NodeList nl = getElements(parent, filter);
    for(int i=0; i < nl.getLength(); i++)
    {
      Node n = nl.item(i);
      if(n.getNodeType() == Node.ELEMENT_NODE) 
      {
        if(recursive)
        {
          rVal.add((Element)n);
        }
        else
        {
          // Non-recursive mode keeps only nodes whose parent node is parent itself.
          if((n.getParentNode() != null) && (n.getParentNode() == parent))
            rVal.add((Element)n);
        }
      }
    }
    
    return rVal;
  }
  
  //****************************************************************************
  //
  //! gets the FIRST node in the subtree by matching first encountered
  // elementname
  public static Element getFirstElementByTagName(Element root,    
                                                     String nodeNameToFind,
                                                     boolean recursive,
                                                     boolean verbose)
  {
    Element rVal = null;
    
    List<Element> list = getChildElements(root, nodeNameToFind, recursive);
    
    //
    //
    ////////////////////////////////
    // Sanity check
    if(list.size() == 0)
    {
      // With verbose false, nothing is logged and null is simply returned.
      if(verbose)
        XmlUtilsHelper.logError(nodeNameToFind, root.getNodeName(), XmlUtilsHelper.LoggingType.MISSING_NODE, null);
    }
    else
    {
      if(list.size() > 1 && verbose)
        XmlUtilsHelper.logWarning(nodeNameToFind, root.getNodeName(), XmlUtilsHelper.LoggingType.MULTIPLE_NODE, null);
      
      // The first match in document order is used. Further matches only cause a warning.
      rVal = list.get(0);
    }
    
    return rVal; 
  }
  
  //****************************************************************************
  //
  //! Get the first Element matching a given filter, optionally searching recursively.
  public static Element getFirstElement(Element root, NodeFilter nf, boolean recursive)
  {
    List<Element> list = getChildElements(root, nf, recursive);
    if(list.size() > 0)
      return list.get(0);
    else
      return null;
  }
  
  //****************************************************************************
  //
  //! gets the value of the FIRST node in the subtree by matching elementname
  /*! Syntax for getFirstValuebyPath:
  *     path = elementname/elementname/elementname....
  *
  *   throws SAXException if not found
  */
  public static String getFirstValuebyPath(Element root, String path) throws SAXException
  {
    String rVal = null;
    
    // get the element by path and try to get the value of that element
    Element e = getFirstElementbyPath(root, path);
    if(e != null)
      rVal = getElementValue(e);
    
    if(rVal == null)
      throw new SAXException("Did not find an element with relative path: " + path);
    else
      return rVal;
  }

  //****************************************************************************
  //
  //! gets the FIRST node in the subtree by matching elementname
  /*! Syntax for getFirstElementbyPath:
  *     path = elementname/elementname/elementname...
  */
  public static Element getFirstElementbyPath(Element root, String path)
  {
    // The tokenizer skips empty tokens, so "/a//b/" is walked as "a/b". The path must hold at
    // least one name, otherwise nextToken throws NoSuchElementException. The first name is
    // searched at any depth under root.
    StringTokenizer stk = new StringTokenizer(path, "/");
    NodeList nl = root.getElementsByTagName(stk.nextToken());
    return XmlUtilsHelper.getFirstElement(stk, nl);
  }
  
  //****************************************************************************
  //
  //! Gets the value of the first element with the given tag name and attribute value.
  /*! Throws SAXException if the element isn't present. */
  public static String getFirstElementValueByAttribute(Element root, String tagName, String attrName, String attrValue)
                                                       throws SAXException
  {
    String retVal = null;

    try
    {
      // get the element and try to get the value of that element
      Element e = getFirstElementByAttribute(root, tagName, attrName, attrValue);
      // May be null when the found element has no text child.
      retVal = getElementValue(e);
    }
    catch(SAXException e)
    {
      throw e;
    }

    return retVal;
  }

  //****************************************************************************
  //
  //! Gets the first element with the given tag name and attribute value.
  /*! Throws SAXException if root is null or the element isn't present. */
  public static Element getFirstElementByAttribute(Element root, String tagName, String attrName, String attrValue)
    throws SAXException
  {
    // A null root is reported as SAXException like a missing element, rather than as
    // NullPointerException.
    if ( root == null )
      throw new SAXException("Node:" + tagName + " with attribute:" + attrName + " having value:" + attrValue +
                             " not found.");
    // get element list
    NodeList nl = getElements(root, new AttributeFilter(tagName, attrName, attrValue, true));
    
    if(nl == null || nl.getLength() == 0)
    {
      throw new SAXException("Node:" + tagName + " with attribute:" + attrName + " having value:" + attrValue +
                             " not found.");
    }

    return (Element)nl.item(0);
  }

  //****************************************************************************
  //
  //! helper function, is attribtue or value used ?
  public static String getAttributeOrValue(Element node)
  {
    // For an Element, getNodeValue is null by DOM definition, so lookup moves on to the "value"
    // attribute and then to the first child's node value. A first child that is itself an element
    // yields null.
    String value = node.getNodeValue();
    if (value == null) 
    {
      try {
      value = getAttributeString(node, "value");
      } catch (SAXException e) {
        // this is okay
      }
    } 
    if (value == null && node.getChildNodes().getLength() >= 1)
    {
      Node child = node.getChildNodes().item(0);
      value = child.getNodeValue();
    }
    
    return value;
  }
  
  //****************************************************************************
  //
  //! helper function, is attribtue or value used ?
  public static boolean getAttributeOrValueBoolean(Element node)
  {
    // A null value from getAttributeOrValue gives false.
    return Boolean.valueOf(getAttributeOrValue(node));
  }
  
  //****************************************************************************
  //
  //! gets the first text child of a node
  public static String getElementValue(Node node) {
    if (node == null)
      return null;
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      // Only the first TEXT_NODE child counts. CDATA sections have their own node type and are
      // skipped. The result is trimmed.
      if (child.getNodeType() == Node.TEXT_NODE)
    	  return child.getNodeValue().trim();
      
    }
    return null;
  }
  
  
  //****************************************************************************
  //
  //! gets the value of the FIRST node in the subtree by matching elementname
  /*! NOTES::
  *       A warning is logged if multiple nodes match.
  *
  *   throws SAXException if not found
  *
  */
  public static String getElementValue(Element root,
                                           String nodeNameToFind,
                                           boolean recursive) throws SAXException
  {
    String rVal = null;
    
    List<Element> nl = getChildElements(root, nodeNameToFind, recursive);
    
    //
    //
    ////////////////////////////////
    // Sanity check
    if(nl.size() == 0)
    {
      // A missing element throws. A present element without text returns null instead.
      throw new SAXException("<" + nodeNameToFind + "> was not found");
    }
    else if(nl.size() > 1)
      XmlUtilsHelper.logWarning(nodeNameToFind, root.getNodeName(), XmlUtilsHelper.LoggingType.MULTIPLE_NODE, null);
    
    // May be null when the first match has no text child.
    rVal = getElementValue(nl.get(0));
    
    return rVal;
  }

  //****************************************************************************
  //
  //! gets the FIRST node in the subtree that matches the name.  Returns it's value as an integer.
  /*! NOTES::
  *       This method takes the same parameters as getFirstElementByTagName.
  */
  public static int getElementValueInt(Element root,
                                           String nodeNameToFind,
                                           boolean recursive) throws SAXException
  {
    int rVal = 0;
    String str = null;
    
    try
    {
      str = getElementValue(root, nodeNameToFind, recursive);
      // The value is already trimmed, so " 42 " parses as 42. An element without text gives null,
      // which parseInt rejects, and that is reported below as non-integer content.
      rVal = Integer.parseInt(str);
    }
    catch(SAXException e)
    {
      throw e;
    }
    catch(NumberFormatException ex)
    {
      String message = "<" + nodeNameToFind + "> does not contain integer content";
      throw new SAXException(message);
    }
    
    return rVal;
  }

  //****************************************************************************
  //
  //! gets the FIRST node in the subtree that matches the name.  Returns it's value as a float
  /*! NOTES::
  *       This method takes the same parameters as getFirstElementByTagName.
  */
  public static float getElementValueFloat(Element root,
                                           String nodeNameToFind,
                                           boolean recursive) throws SAXException
  {
    float rVal = 0;
    String str = null;
    
    try
    {
      str = getElementValue(root, nodeNameToFind, recursive);
      rVal = Float.parseFloat(str);
    }
    catch(SAXException e)
    {
      throw e;
    }
    catch(NumberFormatException ex)
    {
      String message = "<" + nodeNameToFind + "> does not contain float content";
      throw new SAXException(message);
    }
    
    return rVal;
  }

  //****************************************************************************
  //
  //! gets the FIRST node in the subtree that matches the name.  Returns it's value as a boolean
  /*! NOTES::
  *       This method takes the same parameters as getFirstElementByTagName.
  */
  public static boolean getElementValueBool(Element root,
                                            String nodeNameToFind,
                                            boolean recursive) throws SAXException
  {
    boolean rVal = false;
    String str = null;
    
    try
    {
      str = getElementValue(root, nodeNameToFind, recursive);
      // Boolean.valueOf never returns null. Any text other than "true" in any case, e.g. "yes" or
      // "1", gives false rather than an exception.
      Boolean b = Boolean.valueOf(str);
      
      if(b == null)
      {
        String message = "Node does not contain boolean content: " + nodeNameToFind;
        throw new SAXException(message);
      }
      
      rVal = b.booleanValue();
    }
    catch(SAXException e)
    {
      throw e;
    }
    
    return rVal;
  }

  //**************************************************************************
  //
  //! Gets the value of the given element. Returns the given default value if nodeNameToFind does not exist.
  public static String getElementValueOpt(Element root, String nodeNameToFind, String defaultValue, boolean recursive)
  {
	  if(root == null)
		  return defaultValue;
	  // A null name returns null, not defaultValue.
	  if ( nodeNameToFind == null )
		  return null;
    String rVal = defaultValue;
    List<Element> nl = getChildElements(root, nodeNameToFind, recursive);
    if ( nl.size() > 0 )
    {
      // An element that exists but has no text child yields null, not defaultValue.
      rVal = getElementValue(nl.get(0));
    }
    return rVal;
  }
  
  //**************************************************************************
  //
  //! Gets the value of the given element as an integer. Returns the given default value if nodeNameToFind does not exist.
  public static int getElementValueOpt(Element root, String nodeName, int defaultValue, boolean recursive)
  {
    int rVal = defaultValue;
    // "DEF" marks an absent element. An element whose trimmed text is exactly DEF is therefore
    // treated as absent and yields defaultValue. A null str means the element exists with no text
    // child, which also yields defaultValue.
    final String DEF = "DEF";
    String str = getElementValueOpt(root, nodeName, DEF, recursive);
    
    if(str == null || str.equals(DEF) )
      return rVal;
    
    try
    {
      rVal = Integer.parseInt(str);
    }
    catch(NumberFormatException ex)
    {
      String message = "Node <" + nodeName + "> does not have integer chardata";
      XmlUtilsHelper.logWarning(nodeName, null, 
                                    XmlUtilsHelper.LoggingType.NUMBER_FORMAT_ERROR, message);
    }
    
    return rVal;
  }
  
  //**************************************************************************
  //
  //! Gets the value of the given element as a float. Returns the given default value if nodeNameToFind does not exist.
  public static float getElementValueOpt(Element root, String nodeName, float defaultValue, boolean recursive)
  {
    // This overload checks root itself. The int and boolean overloads rely on the String overload
    // returning the sentinel for a null root.
    if(root == null)
      return defaultValue;

    float rVal = defaultValue;
    // Same sentinel as the int overload: text equal to DEF, or no text at all, gives defaultValue.
    final String DEF = "DEF";
    String str = getElementValueOpt(root, nodeName, DEF, recursive);
    
    if(str == null || str.equals(DEF) )
      return rVal;
    
    try
    {
      rVal = Float.parseFloat(str);
    }
    catch(NumberFormatException ex)
    {
      String message = "Node <" + nodeName + "> does not have float chardata";
      XmlUtilsHelper.logWarning(nodeName, null, XmlUtilsHelper.LoggingType.NUMBER_FORMAT_ERROR, message);
    }
    
    return rVal;
  }
  
  //**************************************************************************
  //
  //! Gets the value of the given element as a boolean. Returns the given default value if nodeNameToFind does not exist.
  public static boolean getElementValueOpt(Element root, String nodeName, boolean defaultValue,boolean recurisve)
  {
    boolean rVal = defaultValue;
    // Same sentinel as the int overload: text equal to DEF, or no text at all, gives defaultValue.
    final String DEF = "DEF";
    String str = getElementValueOpt(root, nodeName, DEF, recurisve);
    
    if(str == null || str.equals(DEF) )
      return rVal;
    
    // Any present text other than "true" (ignoring case) gives false, not defaultValue.
    Boolean b = Boolean.valueOf(str);
    
    if(b == null)
    {
      String message = "Node <" + nodeName + "> does not have boolean chardata";
      XmlUtilsHelper.logWarning(nodeName, null, XmlUtilsHelper.LoggingType.NUMBER_FORMAT_ERROR, message);
      b = defaultValue;
    }
    
    rVal = b.booleanValue();
    
    return rVal;
  }
  
  //**************************************************************************
  //
  //! Gets an attribute of an XML node.
  public static String getAttributeString(Element thisRoot, String attr) throws SAXException
  {
    if (thisRoot == null)
    {
      String err = "Root is null when parsing attribute! " ;
      err += ", attribute: " + attr;
      throw new SAXException(err);
    }
    String rVal = null;
    // hasAttribute separates an absent attribute from one that is present with an empty value.
    if(thisRoot.hasAttribute(attr))
    {
        rVal = thisRoot.getAttribute(attr);
        return rVal;
    }
    String err = "Could not find attribute: " + attr + " under element: " + thisRoot.getNodeName();
    throw new SAXException(err);
  }

  //**************************************************************************
  //
  //! Gets an attribute of an XML node or returns the default value if there's no attribute.
  /*! Will not throw an exception. */ 
  public static String getAttributeDefaultString(Element thisRoot, String attr, String defaultValue)
  {
    if(thisRoot.hasAttribute(attr))
    {
      return thisRoot.getAttribute(attr);
    }
    return defaultValue;
  }
  
  //**************************************************************************
  //
  //! Gets an attribute of an XML node or returns the default value if there's no attribute.
  /*! Will not throw an exception. */ 
  public static boolean getAttributeDefaultBoolean(Element thisRoot, String attr, boolean defaultValue)
  {
	  boolean value;
    
	  try {
		  // A missing attribute or null root gives defaultValue. A present value other than "true"
		  // gives false.
		  value = getAttributeBoolean(thisRoot, attr);
	  } catch (SAXException e) {
		  value = defaultValue;
	  }  
	  return value;
  }
  
  //**************************************************************************
  //
  //! Gets an attribute of an XML node as a boolean.
  /*! Throws SAXException if the element is absent. */
  public static boolean getAttributeBoolean(Element thisRoot, String attr) throws SAXException
  {
    String str = null;
    
    try
    {
      str = getAttributeString(thisRoot, attr);
      Boolean b = Boolean.valueOf(str);
      
      if(b == null)
      {
        String message = "Attribute is not of boolean type: " + attr;
        throw new SAXException(message);
      }
      
      return b.booleanValue();
      
    }
    catch(SAXException e)
    {
      throw e;
    }
  }
  
  //**************************************************************************
  //
  //! Gets an attribute of an XML node or returns the default value if there's no attribute.
  /*! Will not throw an exception. */ 
  public static int getAttributeDefaultInt(Element thisRoot, String attr, int defaultValue)
  {
    int value;
    
    try {
      // A missing attribute and a non-integer value both fall back to defaultValue, because
      // getAttributeInt turns parse failures into SAXException.
      value = getAttributeInt(thisRoot, attr);
    } catch (SAXException e) {
      value = defaultValue;
    }  
    return value;
  }
  
  //**************************************************************************
  //
  //! Gets an attribute of an XML node as an integer.
  /*! Throws SAXException if the element is absent.  */
  public static int getAttributeInt(Element thisRoot, String attr) throws SAXException
  {
    int rVal = 0;
    String str = null;
    
    try
    {
      str = getAttributeString(thisRoot, attr);
      // Attribute text is parsed without trimming, so " 5" fails here. Element values from
      // getElementValue are trimmed before parsing.
      rVal = Integer.parseInt(str);
    }
    catch(SAXException e)
    {
      throw e;
    }
    catch(NumberFormatException ex)
    {
      String message = "Attribute is not of int type: " + attr;
      throw new SAXException(message);
    }
    
    return rVal;
  }
  
  //**************************************************************************
  //
  //! Gets an attribute of an XML node as a float.
  /*! Throws SAXException if the element is absent.  */
  public static float getAttributeFloat(Element thisRoot, String attr) throws SAXException
  {
    float rVal = 0.0f;
    String str = null;
    
    try
    {
      str = getAttributeString(thisRoot, attr);
      rVal = Float.parseFloat(str);
    }
    catch(SAXException e)
    {
      throw e;
    }
    catch(NumberFormatException ex)
    {
      String message = "Attribute is not of float type: " + attr;
      throw new SAXException(message);
    }
    
    return rVal;
  }  
  
  //**************************************************************************
  //
  //! Gets an attribute of an XML node as a double.
  /*! Throws SAXException if the element is absent.  */
  public static double getAttributeDouble(Element thisRoot, String attr) throws SAXException
  {
    double rVal = 0.0f;
    String str = null;
    
    try
    {
      str = getAttributeString(thisRoot, attr);
      rVal = Double.parseDouble(str);
    }
    catch(SAXException e)
    {
      throw e;
    }
    catch(NumberFormatException ex)
    {
      String message = "Attribute is not of float type: " + attr;
      throw new SAXException(message);
    }
    
    return rVal;
  }  
  
  //**************************************************************************
  //
  //! Get attribute value as boolean, or defaultValue if the attribute is absent.
  public static boolean getAttributeOpt(Element thisRoot, String attr, boolean defaultValue)
  {
    boolean rVal = defaultValue;
    // Just use the default value for attributes.... unlike for elements
    String str = getAttributeOpt(thisRoot, attr, Boolean.toString(defaultValue));
    
    // A present attribute that is not "true" (ignoring case) gives false, not defaultValue.
    Boolean b = Boolean.valueOf(str);
    
    if(b == null)
    {
      String message = "Attribute \"" + str + "\" is not of boolean type";
      logger.error(message);
      XmlUtilsHelper.logWarning(attr, null, XmlUtilsHelper.LoggingType.NUMBER_FORMAT_ERROR, message);
    }
    else
      rVal = b.booleanValue();
    
    return rVal;
  }

  //****************************************************************************
  //
  //! Get attribute value as float, or defaultValue if the attribute is absent or not a float.
  public static float getAttributeOpt(Element thisRoot, String attr, float defaultValue)
  {
    float rVal = defaultValue;
    // Just use the default value for attributes.... unlike for elements
    String str = getAttributeOpt(thisRoot, attr, Float.toString(defaultValue));
    
    try
    {
      rVal = Float.parseFloat(str);
    }
    catch(NumberFormatException e)
    {
      String message = "Attribute \"" + str + "\" is not of float type";
      XmlUtilsHelper.logWarning(attr,  null, XmlUtilsHelper.LoggingType.NUMBER_FORMAT_ERROR, message);
    }
    
    return rVal;    
  }
  
  //****************************************************************************
  //
  //! Get attribute value as integer, or defaultValue if the attribute is absent or not an integer.
  public static int getAttributeOpt(Element thisRoot, String attr, int defaultValue)
  {
    int rVal = defaultValue;
    // Just use the default value for attributes.... unlike for elements
    String str = getAttributeOpt(thisRoot, attr, Integer.toString(defaultValue));
    
    try
    {
      rVal = Integer.parseInt(str);
    }
    catch(NumberFormatException e)
    {
      String message = "Attribute \"" + str + "\" is not of integer type";
      XmlUtilsHelper.logWarning(attr,  null, XmlUtilsHelper.LoggingType.NUMBER_FORMAT_ERROR, message);
    }
    
    return rVal; 
  }
  
  //****************************************************************************
  //
  //! Gets an attribute of an XML node or return defaultValue if the element or attribute is absent.
  public static String getAttributeOpt(Element thisRoot, String attr, String defaultValue)
  {
    if(thisRoot == null)
      return defaultValue;

    String rVal = defaultValue;
    if(thisRoot.hasAttribute(attr))
    {
      rVal = thisRoot.getAttribute(attr);
    }
    
    return rVal;
  } 
  
  //****************************************************************************
  //
  //! Apply a XSL transform to the given XML document using the given XSL.
  /*! Returns null if the transform fails. */
  public static Document transformXSLT(Element xmlNode, Element xslNode)
  {
    // write xml and xsl elements into input streams
    String xmlStr = getSerialized(xmlNode);
    // doTransform takes streams, so both nodes are serialized and then read back in by the
    // transformer.
    InputStream xmlStream = new ByteArrayInputStream(xmlStr.getBytes(StandardCharsets.UTF_8));    
       
    String xslStr = getSerialized(xslNode);
    InputStream xslStream = new ByteArrayInputStream(xslStr.getBytes(StandardCharsets.UTF_8));    
      
    Document rd = null;
    // A DOMResult without a node makes the transformer create a Document, which is why the cast
    // below holds.
    DOMResult domResult = new DOMResult();
    // Passing null params means the stylesheet gets no parameters.
    boolean success = XmlUtilsHelper.doTransform(null, xmlStream, xslStream, domResult);
    if(success)
    {
      Node root = domResult.getNode();     
      rd = (Document)root;      
    }
    
    return rd;
  }
 
  /**
   * Creates an subelement named "error" with the given description in the parent node.
   * 
   * @param parent - the parent Node
   * @param description - description on what went wrong.
   * 
   * @return the new error element, or null if parent is null
   */
  public static Element createErrorElement(Element parent, String description)
  {
    Element error = null;
    
    if (parent != null)
    {
      // description becomes the text child of the new <error> element.
      error = XmlUtils.addElement(parent, "error", description);    
    }
    
    return error; 
  }
  
  /**
   * Removes all whitespace-only text nodes under the given node, recursively.
   */
  public static void stripWhitespaces(Node node)
  { 
    NodeList childList = node.getChildNodes();
      
    Vector<Node> droppedNodeList = new Vector<Node>();
      
    for ( int i = 0;  i < childList.getLength(); i++ )
    {
      Node child = childList.item(i);
      // Only text nodes are tested, deferred or not. Blank CDATA sections are kept.
      if ( child.getNodeType() == Node.TEXT_NODE )
      {
        Text text = ((Text)child);
        
        if ( text.getNodeValue().trim().isEmpty() )
        {
          // Nodes are collected first and removed after the loop. Removing from the live child
          // list inside the loop would shift indexes and skip the next child.
          droppedNodeList.add(child);  
        }
      }
      else // recursively drop elements with only whitespace in their text element
      {
      	// This recurses into every other child, including text nodes of other classes, which
      	// simply have no children.
      	stripWhitespaces(child);
      }
    }
    
    // remove any nodes that only represented whitespace from their parent element    
    for ( int i = 0; i < droppedNodeList.size(); i++ )
    {
      Node child = droppedNodeList.get(i);
      node.removeChild(child); 
    }      
  }
  
  /**
   * Only direct children are checked, and the search stops at the first element.
   */
  public static boolean containsChildElement( Node node )
  {
    boolean childElementFound = false;
    NodeList childList = node.getChildNodes();
    for ( int i = 0; !childElementFound && i < childList.getLength(); i++ )
    {
      Node child = childList.item(i);      
      childElementFound = child instanceof Element;      
    }
    
    return childElementFound;
  }
  
  //****************************************************************************
  //
  //! Helper class to encapsulate the XML name with the input stream.
  //
  private static class NamedInputStream
  {
    private String m_name;
    private InputStream m_is;
    
    public NamedInputStream(String name, InputStream is)
    {
      m_name = name;
      m_is = is;
    }
    
    public String getName()
    {
      return m_name;
    }
    
    public InputStream getInputStream()
    {
      return m_is;
    }
    
  }
  //****************************************************************************
  //
  //! Creates an XmlParsable instance for every element with the given name under the root.
  public static <_T extends XmlParsable> List<_T> compileListOfXmlParsables(Element animationRoot, final Class<_T> cls, final String element_name)
  {
    NodeFilter filter = new NodeFilter()
    {
      public short acceptNode(Node n)
      {
        if(n instanceof Element && n.getNodeName().equals(element_name))
          return NodeFilter.FILTER_ACCEPT;
        else
          return NodeFilter.FILTER_SKIP;
      }
    };
    return compileListOfXmlParsables(animationRoot, cls, filter);
  }
  
  public static <_T extends XmlParsable> List<_T> compileListOfXmlParsables(Element animationRoot, final Class<_T> cls, NodeFilter filter)
  {
    List<_T> l = new ArrayList<_T>();
    
    // Find all elements in the document
    for(Element t : getChildElements(animationRoot, filter, true))
    {
      try
      {
        // A SAXException for one element is logged and that element is skipped. The others still
        // produce instances.
        l.add(getXmlParsableInstance(t, cls));
      }
      catch (SAXException e)
      {
        logger.warn("Got error when trying to parse animated tool node.", e);
      }
    }
    
    return l;
  }
  
  //****************************************************************************
  //
  //! Returns the first XmlParsable created from the matching elements, or null.
  public static <_T extends XmlParsable> _T getFirstXmlParsable(Element animationRoot, final Class<_T> cls, final String element_name)
  {
    // Every matching element is instantiated and read before the first one is returned.
    List<_T> l = compileListOfXmlParsables(animationRoot, cls, element_name);
    if(l.size() > 0)
    {
      return l.get(0);
    }
    return null;
  }
  
  public static <_T extends XmlParsable> _T getFirstXmlParsable(Element animationRoot, final Class<_T> cls, final NodeFilter filter)
  {
    List<_T> l = compileListOfXmlParsables(animationRoot, cls, filter);
    if(l.size() > 0)
    {
      return l.get(0);
    }
    return null;
  }

  //****************************************************************************
  //
  //!  Get the URL of the file in the given subnode.
  public static URL getPathRef(Element root, String tag, File dataFolder) throws SAXException
  {
//  <mpp:cases id="cases" path="lesions" file_ref="common.xml">
//  <sum:graphics_folder path="anatomical_graphics\kitting\summaries" />
//</mpp:cases>   
    Element el = getFirstElementByTagName(root, tag, true, true);
    
    String path = el.getAttribute("path");
    if(!el.hasAttribute("path"))
    {
      String message = "The \"" + tag + "\" tag in the " + root.getNodeName() + " node missing is its\"path\" attribute";
      logger.error(message);
      throw new SAXException(message);
    }
    
    String file_ref = el.getAttribute("file_ref"); 
    if(!el.hasAttribute("file_ref"))
    {
      String message = "The \"" + tag + "\" tag in the " + root.getNodeName() + " node missing is its\"file_ref\" attribute";
      logger.error(message);
      throw new SAXException(message);
    }
    
    // The file resolves to dataFolder/path/file_ref. For path "lesions" and file_ref "common.xml",
    // that is dataFolder/lesions/common.xml.
    File pathFolder = new File(dataFolder, path);
    
    File file = new File(pathFolder, file_ref);
    // Existence is checked first, so a missing file gives SAXException rather than a URL.
    if(file.exists())
    {
      try
      {
        return file.toURI().toURL();
      }
      catch (MalformedURLException e)
      {
        String message = "Unable to create a URL to the file: " + file.getAbsolutePath();
        logger.error(message);
        throw new SAXException(message);
      }
    }
    else
    {
      String message = "Unable to locate the file: " + file.getAbsolutePath();
      logger.error(message);
      throw new SAXException(message);
    }
  }
  
  //****************************************************************************
  //
  //! Instantiates the given XmlParsable class and lets it read the given element.
  private static <_T extends XmlParsable> _T getXmlParsableInstance(Element element, final Class<_T> cls) throws SAXException
  {
    try
    {
      // Class.newInstance needs an accessible no-argument constructor. Otherwise
      // InstantiationException or IllegalAccessException is rethrown as SAXException.
      _T xmlParsableInstance = cls.newInstance();
      xmlParsableInstance.readXml(element);
      return xmlParsableInstance;
    }
    catch (InstantiationException e)
    {
      throw new SAXException("Error when instantiating " + cls.getName() + ".", e);
    }
    catch (IllegalAccessException e)
    {
      throw new SAXException("Access error when instantiating " + cls.getName() + ".", e);
    }
  }
  
  //****************************************************************************
  //
  //! Loads the documents of all products listed in the tool product files.
  public static List<Document> getAllTools()
  {   
    List<Document> all_tools = new ArrayList<Document>();
    
    FileFilter filter = new FileFilter()
    {
      @Override
      public boolean accept(File pathname)
      {
        String name = pathname.getAbsolutePath();
        // Accepts files whose absolute path ends in ".xml" and contains "products" anywhere,
        // including in a directory name.
        if(!name.endsWith(".xml"))
          return false;
        if(!name.contains("products"))
          return false;
        
        return true; 
      }
    };
    
    File products[] = FileUtils.getFiles(new File("u://trunk//data//tool"), true, filter);
    for(File manufacturer : products)
    {
      // Declared outside the try so the OutOfMemoryError handler can log the last pair of names
      // tried.
      String xml_file_name = "";
      String xsl_file_name = "";
      
      try
      {
        // Parse xml-manufactorer file
        Document doc2 = readFromFile(manufacturer);
        // A file that cannot be read is skipped; readFromFile has logged why.
        if(doc2 == null)
          continue;
        Element element =  doc2.getDocumentElement();
        
        // Find all the devices for the current manufactor
        List<Element> prod = XmlUtils.getChildElements(element, "product", true);
        for(Element product : prod)
        {
          String base_path = "u://trunk//data//"; 
          String path = product.getAttribute("path") + "//";
          String file_ref = product.getAttribute("file_ref");
          
          // With xsl_file, the product file is run through that stylesheet; otherwise it is read
          // as it is. Both names are built from base_path plus path.
          if(product.hasAttribute("xsl_file"))
          {
            String xsl_ref = product.getAttribute("xsl_file");
            xml_file_name = base_path + path + file_ref;
            xsl_file_name = base_path + path + xsl_ref;
            
            Element xml_file = readFromFile(xml_file_name).getDocumentElement();
            Element xsl_file = readFromFile(xsl_file_name).getDocumentElement();
            
            Document doc = transformXSLT(xml_file, xsl_file);
            
            all_tools.add(doc);
            
          }
          else
          {
            Document doc = XmlUtils.readFromFile(new File(base_path + path + file_ref));
            all_tools.add(doc);
          }
        }
      }
      catch (SAXException e)
      {
        // A SAXException skips the remaining products of this file. Later files are still
        // processed.
        e.printStackTrace();
      }
      catch (OutOfMemoryError e) {
          logger.error(xml_file_name);
          logger.error(xsl_file_name);
          e.printStackTrace();
      }
    }
    
    return all_tools;
  }
  

  //****************************************************************************
  //
  //! Constructor 
  public XmlUtils()
  {
  }

  static public void main(String [] args)
  {
    BasicConfigurator.configure();
    Logger rootLogger = LogManager.getRootLogger();
    rootLogger.setLevel(Level.ALL);
    rootLogger.info("logging initialized");
    
    try
    {
      
      Document doc = XmlUtils.readFromFile("U://trunk//DATA//lesions//peripheral//doe_r_iliac_external.xml");
      Element el = doc.getDocumentElement();
      
      // Only direct children are returned. The list is its own ArrayList, so replacing nodes
      // inside the loop does not disturb iteration.
      List<Element> if_children = XmlUtils.getChildElements(el, "mpp:if", false);
      Element replace = null;
      for(Element e : if_children)
      {
        // verbose is false, so a missing mpp:else is not logged.
        replace = getFirstElementByTagName(e, "mpp:else", true, false);
        List<Element> all_child_elements = XmlUtils.getChildElements(replace, false);
        // Each mpp:if is replaced by copies of its else's direct child elements. Text directly
        // under the else is not copied.
        replaceNodeTemp(e.getParentNode(), all_child_elements, e);
      }
      logger.info(getSerialized(doc));
    }
    catch (SAXException e)
    {
      e.printStackTrace();
    }
  }
  //**************************************************************************
  //
  //! Converts the given Image object into a BufferedImage.
  //
  public static BufferedImage imageToBufferedImage(Image image)
  {
    // getWidth(null) and getHeight(null) return -1 until the image is loaded, and BufferedImage
    // rejects that, so the image must be fully loaded. TYPE_INT_RGB has no alpha, so transparent
    // areas come out black.
    BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB );
    Graphics bg = bufferedImage.getGraphics();
    // With a null observer, only the pixels already available are drawn and no later update
    // follows.
    bg.drawImage(image, 0, 0, null);
    bg.dispose();
    return bufferedImage;
  }

  // our own locking mechanism...
  private static Object mLock = new Object();

  // for reading from parser
  private static DocumentBuilderFactory m_DocumentBuilderFactory;
  /**
   * Shared by every parse and create method, created lazily by whichever runs first and guarded by
   * mLock.
   */
  private static DocumentBuilder m_DocumentBuilder;
}
