/*
 * Exercises the XML helpers on one small sample document. It covers reading and writing, building
 * and editing elements, finding elements by name, path, attribute and filter, and typed reads with
 * and without defaults. It also covers XSLT, variable files, XPath, parsable objects and path
 * references. Most lookups take a flag that chooses between all descendants and direct children
 * only. The tests show which failures throw SAXException and which fall back to a default.
 */
package com.misanix.util.xml;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XmlUtilsTest
{
    /**
     * A fresh directory for each test, deleted afterwards, which holds the files the tests write.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Ten elements in all: cfg, two items each with a count and a name (the second name inside
     * sub), then flag and scale. The padded " 42 " tests trimming and "n/a" is a count that is not
     * an integer. There is no whitespace between tags, so the child nodes are elements only.
     */
    private static final String SAMPLE = "<cfg version=\"2\" on=\"true\" ratio=\"0.5\">"
            + "<item id=\"a\" kind=\"x\"><count> 42 </count><name>first</name></item>"
            + "<item id=\"b\"><count>n/a</count><sub><name>deep</name></sub></item>"
            + "<flag>TRUE</flag><scale>1.5</scale></cfg>";

    private static Element sample() throws SAXException
    {
        return XmlUtils.readFromString(SAMPLE).getDocumentElement();
    }

    private static List<String> ids(List<Element> elements)
    {
        List<String> ids = new ArrayList<String>();
        for (Element e : elements)
        {
            ids.add(e.getNodeName() + (e.hasAttribute("id") ? "#" + e.getAttribute("id") : ""));
        }
        return ids;
    }

    @Test
    public void readSerializeAndWrite() throws Exception
    {
        Element root = sample();
        assertEquals("cfg", root.getNodeName());
        File file = new File(tmp.getRoot(), "out.xml");
        // Writes the whole owner document, then reads it back both by path string and by File.
        assertTrue(XmlUtils.writeToDisk(root.getOwnerDocument(), file.getPath()));

        Element fromFile = XmlUtils.readFromFile(file.getPath()).getDocumentElement();
        assertEquals("first", XmlUtils.getFirstValuebyPath(fromFile, "item/name"));
        assertEquals("deep", XmlUtils.getFirstValuebyPath(XmlUtils.readFromFile(file).getDocumentElement(), "sub/name"));
        // Serializing keeps text as written, spaces included; a null document serializes to an
        // empty string.
        String serialized = XmlUtils.getSerialized(root);
        assertTrue(serialized, serialized.contains("<count> 42 </count>"));
        assertEquals("first", XmlUtils.getFirstValuebyPath(XmlUtils.parseString(serialized), "name"));
        assertEquals("", XmlUtils.getSerialized((Document) null));
    }

    @Test
    public void missingFileIsNullOrSAXException()
    {
        File missing = new File(tmp.getRoot(), "missing.xml");
        try
        {
            // For a missing file the File overload returns null, while the path overload throws
            // SAXException with the checked prefix.
            assertNull(XmlUtils.readFromFile(missing));
            XmlUtils.readFromFile(missing.getPath());
            fail();
        } catch (SAXException e)
        {
            assertTrue(e.getMessage().startsWith("Could not read from URI: "));
        }
    }

    @Test
    public void buildAndEditADocument() throws Exception
    {
        Element root = XmlUtils.createNewDocumentElement("root");
        // addElement writes ints, floats and booleans as text, and addAttribute does the same, so
        // n reads back as "3".
        XmlUtils.addElement(root, "i", 7);
        XmlUtils.addElement(root, "f", 1.5f);
        XmlUtils.addElement(root, "b", true);
        Element old = XmlUtils.addElementWithAttribute(root, "old", "k", "v");
        XmlUtils.addEmptyElement(root, "gone");
        XmlUtils.addAttribute(root, "n", 3);

        // Returns true for an element that had text. For the empty gone element it returns false
        // but still sets the text, as the later read of "now" shows. For a missing element it
        // returns false.
        assertTrue(XmlUtils.setElementValue(root, "i", 8));
        assertFalse(XmlUtils.setElementValue(root, "gone", "now"));
        assertFalse(XmlUtils.setElementValue(root, "nothere", "x"));
        // The new element takes the old one's place, which is why new sits between f and gone in
        // the list below.
        assertTrue(XmlUtils.replaceNode(root, XmlUtils.parseString("<new>n</new>"), old));
        XmlUtils.removeElement(root, "b", false);
        // The imported copy belongs to root's document and ends up as root's last child, imp,
        // where the recursive search below finds c.
        Node imported = XmlUtils.importNode(root, XmlUtils.parseString("<imp a=\"1\"><c/></imp>"));
        assertSame(root.getOwnerDocument(), imported.getOwnerDocument());

        assertEquals("[i, f, new, gone, imp]", ids(XmlUtils.getChildElements(root, false)).toString());
        assertEquals(8, XmlUtils.getElementValueInt(root, "i", false));
        assertEquals(1.5f, XmlUtils.getElementValueFloat(root, "f", false), 0);
        assertEquals("now", XmlUtils.getElementValue(root, "gone", false));
        assertEquals("3", root.getAttribute("n"));
        assertEquals(1, XmlUtils.getChildElements(root, "c", true).size());
        XmlUtils.removeElement(root, "c", true);
        assertEquals(0, XmlUtils.getChildElements(root, "c", true).size());
        try
        {
            XmlUtils.replaceNode(root, null, imported);
            fail();
        } catch (NullPointerException expected)
        {
        }
    }

    @Test
    public void findElements() throws Exception
    {
        Element root = sample();
        // Direct children only; with the recursive flag both name elements are found, including
        // the one inside sub.
        assertEquals("[item#a, item#b, flag, scale]", ids(XmlUtils.getChildElements(root, false)).toString());
        assertEquals("[name, name]", ids(XmlUtils.getChildElements(root, "name", true)).toString());
        assertEquals("[item#b]", ids(XmlUtils.getChildElements(root, "item", "id", "b", false)).toString());
        // From the document node, the recursive search counts all 10 elements, the root included.
        assertEquals(10, XmlUtils.getChildElements(root.getOwnerDocument(), true).size());
        assertEquals("[cfg]", ids(XmlUtils.getChildElements(root.getOwnerDocument(), "cfg", true)).toString());
        assertEquals("a", XmlUtils.getFirstElementByTagName(root, "item", false, false).getAttribute("id"));
        // sub is a grandchild of cfg, so with these flags it is not found and null comes back.
        assertNull(XmlUtils.getFirstElementByTagName(root, "sub", false, false));
        // At each step a path takes the first element of that name anywhere below the current one
        // and never tries a later one. So sub/name finds the sub under item#b, but item/sub is
        // null because the first item, item#a, has no sub.
        assertEquals("deep", XmlUtils.getFirstElementbyPath(root, "sub/name").getTextContent());
        assertNull(XmlUtils.getFirstElementbyPath(root, "item/sub"));
        assertEquals("b", XmlUtils.getFirstElement(root, new XmlUtils.ElementAttrNodeFilter("item", "id", "b"), true)
                .getAttribute("id"));
        assertEquals("first", XmlUtils.getElementValue(XmlUtils.getFirstElementByAttribute(root, "item", "id", "a"),
                "name", false));
        try
        {
            XmlUtils.getFirstValuebyPath(root, "item/none");
            fail();
        } catch (SAXException e)
        {
            assertEquals("Did not find an element with relative path: item/none", e.getMessage());
        }
        try
        {
            XmlUtils.getFirstElementByAttribute(root, "item", "id", "zz");
            fail();
        } catch (SAXException e)
        {
            assertEquals("Node:item with attribute:id having value:zz not found.", e.getMessage());
        }
    }

    @Test
    public void attributeFilterRules() throws Exception
    {
        Element root = sample();
        // A filter with a name only passes the items that have the attribute; with a value and
        // true, the value must match as well.
        assertEquals(1, XmlUtils.getElements(root, new AttributeFilter("item", "kind")).getLength());
        assertEquals(1, XmlUtils.getElements(root, new AttributeFilter("item", "kind", "x", true)).getLength());
        // Not filtering when the attribute is missing: the item without it passes, a wrong value
        // does not.
        assertEquals(2, XmlUtils.getElements(root, new AttributeFilter("item", "kind", "x", false)).getLength());
        assertEquals(1, XmlUtils.getElements(root, new AttributeFilter("item", "kind", "y", false)).getLength());
        // An empty tag name matches every element, all 10 of them.
        assertEquals(10, XmlUtils.getElements(root, new AttributeFilter("")).getLength());
    }

    @Test
    public void typedValues() throws Exception
    {
        Element root = sample();
        Element second = XmlUtils.getChildElements(root, "item", false).get(1);
        // The recursive search finds the first count, and its padded " 42 " is trimmed to 42.
        assertEquals(42, XmlUtils.getElementValueInt(root, "count", true));
        assertEquals(1.5f, XmlUtils.getElementValueFloat(root, "scale", false), 0);
        assertTrue(XmlUtils.getElementValueBool(root, "flag", false));
        try
        {
            // The second item's "n/a" is not an integer, so the strict read throws.
            XmlUtils.getElementValueInt(second, "count", false);
            fail();
        } catch (SAXException e)
        {
            assertEquals("<count> does not contain integer content", e.getMessage());
        }
        try
        {
            XmlUtils.getElementValue(root, "none", true);
            fail();
        } catch (SAXException e)
        {
            assertEquals("<none> was not found", e.getMessage());
        }

        // The Opt variants return the default for a missing element and also for text that cannot
        // be parsed, giving 5 for "n/a".
        assertEquals(5, XmlUtils.getElementValueOpt(root, "none", 5, false));
        assertEquals(5, XmlUtils.getElementValueOpt(second, "count", 5, false));
        assertEquals(1.5f, XmlUtils.getElementValueOpt(root, "scale", 0f, false), 0);
        assertTrue(XmlUtils.getElementValueOpt(root, "flag", false, false));
        assertEquals("d", XmlUtils.getElementValueOpt(root, "none", "d", true));

        assertEquals(2, XmlUtils.getAttributeInt(root, "version"));
        assertTrue(XmlUtils.getAttributeBoolean(root, "on"));
        assertEquals(0.5f, XmlUtils.getAttributeFloat(root, "ratio"), 0);
        assertEquals(0.5, XmlUtils.getAttributeDouble(root, "ratio"), 0);
        // ratio is "0.5", which does not parse as an int, so the default 9 comes back;
        // getAttributeOpt with the int 1 does the same, while the float default selects the float
        // overload and reads 0.5.
        assertEquals(9, XmlUtils.getAttributeDefaultInt(root, "ratio", 9));
        assertEquals("x", XmlUtils.getAttributeDefaultString(root, "none", "x"));
        assertTrue(XmlUtils.getAttributeDefaultBoolean(root, "none", true));
        assertEquals(2, XmlUtils.getAttributeOpt(root, "version", 0));
        assertEquals(1, XmlUtils.getAttributeOpt(root, "ratio", 1));
        assertEquals(0.5f, XmlUtils.getAttributeOpt(root, "ratio", 1f), 0);
        assertTrue(XmlUtils.getAttributeOpt(root, "on", false));
        assertEquals("d", XmlUtils.getAttributeOpt(root, "none", "d"));
        try
        {
            XmlUtils.getAttributeString(root, "none");
            fail();
        } catch (SAXException e)
        {
            assertEquals("Could not find attribute: none under element: cfg", e.getMessage());
        }
        assertEquals("v", XmlUtils.getAttributeOrValue(XmlUtils.parseString("<t value=\"v\">w</t>")));
        assertEquals("w", XmlUtils.getAttributeOrValue(XmlUtils.parseString("<t>w</t>")));
    }

    /**
     * The stylesheet has a tag parameter that defaults to 'none', and it writes one id element for
     * each item.
     */
    private static final String XSL = "<xsl:stylesheet version=\"1.0\" "
            + "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:param name=\"tag\" select=\"'none'\"/>"
            + "<xsl:template match=\"/cfg\"><out tag=\"{$tag}\"><xsl:for-each select=\"item\">"
            + "<id><xsl:value-of select=\"@id\"/></id></xsl:for-each></out></xsl:template></xsl:stylesheet>";

    @Test
    public void xsltTransforms() throws Exception
    {
        // Without parameters the default applies. The wrapper takes the stylesheet by URL and sets
        // tag from the map.
        Document out = XmlUtils.transformXSLT(sample(), XmlUtils.parseString(XSL));
        assertEquals("none", out.getDocumentElement().getAttribute("tag"));
        assertEquals("[id, id]", ids(XmlUtils.getChildElements(out.getDocumentElement(), false)).toString());

        File xsl = tmp.newFile("t.xsl");
        Files.write(xsl.toPath(), XSL.getBytes());
        Document withParam = XSLTTransformWrapper.instance().doTransform(xsl.toURI().toURL(), sample(),
                Collections.singletonMap("tag", "given"));
        assertEquals("given", withParam.getDocumentElement().getAttribute("tag"));
        assertEquals("b", XmlUtils.getChildElements(withParam.getDocumentElement(), false).get(1).getTextContent());
    }

    @Test
    public void substituteVariablesFromAFile() throws Exception
    {
        // Lines of the form $NAME=value define variables, and the blank line and the note line are
        // passed over. Attributes and text are both replaced, and the file is looked up under the
        // given directory; a missing file gives null.
        Files.write(tmp.newFile("vars.txt").toPath(), "$HOST=example\n\nnote\n$PORT=8080\n".getBytes());
        Document doc = XmlUtils.readFromString("<c host=\"$HOST\"><port>$PORT</port></c>");
        Document done = XmlUtils.substituteVariables(tmp.getRoot(), "vars.txt", doc);
        assertEquals("example", done.getDocumentElement().getAttribute("host"));
        assertEquals(8080, XmlUtils.getElementValueInt(done.getDocumentElement(), "port", false));
        assertNull(XmlUtils.substituteVariables(tmp.getRoot(), "none.txt", doc));
    }

    @Test
    public void xpathEvaluator() throws Exception
    {
        Element root = sample();
        // Returns the text of the node found; a path that finds nothing throws
        // XPathExpressionException with the checked message.
        assertEquals("deep", XPathEvaluator.evaluate(XPathFactory.newInstance().newXPath().compile("item/sub/name"), root));
        try
        {
            XPathEvaluator.evaluate(XPathFactory.newInstance().newXPath().compile("item/none"), root);
            fail();
        } catch (XPathExpressionException e)
        {
            assertEquals("Element empty/not present.", e.getMessage());
        }
    }

    /**
     * Public and static with the implicit no-argument constructor, since the helpers receive only
     * Item.class and must build instances from it.
     */
    public static class Item implements XmlUtils.XmlParsable
    {
        String id;

        public boolean readXml(Element thisRoot)
        {
            id = thisRoot.getAttribute("id");
            return true;
        }
    }

    @Test
    public void xmlParsablesAndPathRefs() throws Exception
    {
        // Every item element is read into its own Item, in document order; getFirstXmlParsable
        // reads only the first one.
        List<Item> items = XmlUtils.compileListOfXmlParsables(sample(), Item.class, "item");
        assertEquals(2, items.size());
        assertEquals("b", items.get(1).id);
        assertEquals("a", XmlUtils.getFirstXmlParsable(sample(), Item.class, "item").id);

        File file = new File(tmp.newFolder("lesions"), "common.xml");
        Files.write(file.toPath(), "<x/>".getBytes());
        Element root = XmlUtils.parseString("<r><cases path=\"lesions\" file_ref=\"common.xml\"/><bad path=\"lesions\"/>"
                + "<gone path=\"lesions\" file_ref=\"none.xml\"/></r>");
        // path names a folder under the base directory and file_ref names a file in it; the result
        // is that file's URL. Without file_ref, or when the file does not exist, SAXException is
        // thrown with the messages checked below.
        assertEquals(file.toURI().toURL(), XmlUtils.getPathRef(root, "cases", tmp.getRoot()));
        for (String tag : new String[] { "bad", "gone" })
        {
            try
            {
                URL url = XmlUtils.getPathRef(root, tag, tmp.getRoot());
                fail(url.toString());
            } catch (SAXException e)
            {
                assertTrue(e.getMessage(), e.getMessage().contains(tag.equals("bad") ? "\"file_ref\" attribute"
                        : "Unable to locate the file"));
            }
        }
    }

    @Test
    public void nodeListAndMapIteration() throws Exception
    {
        Element root = sample();
        List<String> names = new ArrayList<String>();
        for (Node node : new NodeListIterable(root.getChildNodes()))
        {
            names.add(node.getNodeName());
        }
        for (Node attr : new NodeMapIterable(root.getAttributes()))
        {
            names.add(attr.getNodeName());
        }
        // Child nodes keep document order, but the attributes come back sorted by name rather than
        // in the written order version, on, ratio.
        assertEquals("[item, item, flag, scale, on, ratio, version]", names.toString());
    }
}
