/*
 * Applies XSLT stylesheets loaded from URLs to XML given as a DOM element or a URL, and returns
 * the output as a new DOM Document. Each input is turned into a StreamSource over UTF-8 bytes
 * before the transformer reads it. Sources loaded from URLs are stored in a map keyed by URL. One
 * shared instance holds the TransformerFactory. The overloads that take parameters are
 * synchronized on that instance, and the others pass them an empty map.
 */
package com.misanix.util.xml;

import com.misanix.util.logging.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XSLTTransformWrapper {
    private static final Logger logger = LoggerFactory.instance().make();

    private static XSLTTransformWrapper instance;

    /**
     * Used to compile the stylesheet again on every transform call.
     */
    private TransformerFactory tff;
    /**
     * Holds the Source built for each loaded URL; a new load replaces the entry.
     */
    private HashMap<URL, Source> resources;

    private boolean reloadDocument;

    /**
     * Builds the object on the first call and returns that same object afterwards.
     */
    public static XSLTTransformWrapper instance() {
        if (instance == null) {
            instance = new XSLTTransformWrapper();
        }

        return instance;
    }

    private XSLTTransformWrapper() {
        this.tff = TransformerFactory.newInstance();
        this.resources = new HashMap<URL, Source>();
        this.reloadDocument = true;
    }

    public Document doTransform(URL xslURL, Element data)
            throws TransformerException {
        // An empty map sets no parameters, so the stylesheet uses its own parameter defaults.
        return doTransform(xslURL, data, new HashMap<String, String>());
    }

    public synchronized Document doTransform(URL xslURL, Element data,
            Map<String, String> parameters) throws TransformerException {
        loadResource(xslURL);

        // The stylesheet comes from its URL, and the element is serialized into a new stream
        // source.
        Source xslSource = loadResource(xslURL);
        Source xmlSource = getASource(data);

        return doTransform(xslSource, xmlSource, parameters);
    }

    public Document doTransform(URL xslURL, URL xmlURL)
            throws TransformerException {
        return doTransform(xslURL, xmlURL, new HashMap<String, String>());
    }

    public synchronized Document doTransform(URL xslURL, URL xmlURL,
            Map<String, String> parameters) throws TransformerException {
        Source xslSource = loadResource(xslURL);
        Source xmlSource = loadResource(xmlURL);

        return doTransform(xslSource, xmlSource, parameters);
    }

    private Document doTransform(Source xslSource, Source xmlSource,
            Map<String, String> parameters) throws TransformerException {
        // A null transformer becomes a TransformerException, so callers handle a single error
        // type.
        Transformer transformer = tff.newTransformer(xslSource);
        if (transformer == null) {
            throw new TransformerException("Unable to create a transformer");
        }
        Iterator<String> it = parameters.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String value = parameters.get(key);
            // Entries whose key or value is null are skipped, so a map of {"title": null} sets no
            // parameter.
            if (key != null && value != null) {
                transformer.setParameter(key, value);
            }
        }
        // The transformer fills this empty document through the DOMResult, and the same object is
        // returned.
        Document result = XmlUtils.createNewDocument();
        DOMResult xmlResult = new DOMResult(result);
        transformer.transform(xmlSource, xmlResult);
        return result;
    }

    private Source loadResource(URL resource) throws TransformerException {
        Source source;

        // A stored source is used only when an entry exists and reloadDocument is false; otherwise
        // the URL is parsed again.
        if (resources.containsKey(resource) && !reloadDocument) {
            source = resources.get(resource);

            // A cached stream may already have been read, so rewind it
            if (source instanceof StreamSource) {
                try {
                    ((StreamSource) source).getInputStream().reset();
                } catch (IOException e) {
                    logger.error("Faild to reset streamsource", e);
                }
            }
        } else {
            Document doc;
            try {
                doc = XmlUtils.readFromURL(resource);
            } catch (SAXException e) {
                // The URL is logged, and the SAXException is kept as the cause of the
                // TransformerException.
                String message = "Unable to load document "
                        + resource.toExternalForm();
                logger.error(message);
                throw new TransformerException(message, e);
            }
            // The parsed document is serialized again, so every stored value is a StreamSource
            // over in-memory bytes and its stream can be reset.
            source = getASource(doc.getDocumentElement());
            resources.put(resource, source);
        }

        return source;
    }

    private Source getASource(Element data) {
        // Serializing to a String first means later changes to the element do not affect this
        // source.
        String serialiced = XmlUtils.getSerialized(data);
        // Encoded in UTF-8, the encoding that the serialized text declares.
        InputStream xmlStream = new ByteArrayInputStream(serialiced.getBytes(StandardCharsets.UTF_8));
        return new StreamSource(xmlStream);
    }

    public void setReloadDocument(boolean reloadDocument) {
        // The flag is ignored; documents are always reloaded
    }

}
