/*
 * Turns an XML element holding a body element into a JEditorPane that shows generated HTML.
 * Optional bg_color, h_color and li_color children of body supply hex colours for the background,
 * headings and text. The body's h1, h2, li and br children become bold headings, text lines and
 * line breaks in document order, in Arial size 3. Other child tags, including the colour elements
 * themselves, add nothing.
 */
package com.misanix.util.gui;

import com.misanix.util.xml.XmlUtils;

import java.awt.Color;
import java.util.List;

import javax.swing.JEditorPane;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XmlToJEditConverter
{
    
    public static JEditorPane convert(Element xml) throws SAXException
    {
        Element body = XmlUtils.getFirstElementByTagName(xml, "body", true, false);
        Element bg_color = XmlUtils.getFirstElementByTagName(body, "bg_color",
            true, false);
        Element h_color = XmlUtils.getFirstElementByTagName(body, "h_color",
            true, false);
        Element li_color = XmlUtils.getFirstElementByTagName(body, "li_color",
            true, false);
        // Colour values go right after a #, so they are expected as bare hex digits such as
        // FFFFFF.
        String content = "<html><body ";
        if (li_color != null)
        {
            content += "color=\"#"
                    + XmlUtils.getAttributeString(li_color, "value") + "\"";
        }
        String bgColorString = null;
        if (bg_color != null)
        {
            bgColorString = XmlUtils.getAttributeString(bg_color, "value");
            content += " bgcolor=\"#" + bgColorString + "\"";
        }
        content += "><font size=3 face=\"Arial\">";
        List<Element> elementList = XmlUtils.getChildElements(body, true);
        for (Element e : elementList)
        {
            if (e.getTagName().equals("h1") || e.getTagName().equals("h2"))
            {
                content += "<font size=\"";
                // h1 gets size 5 and h2 size 3, the same size as the surrounding text, so an h2
                // stands out only by bold and the heading colour.
                if (e.getTagName().equals("h1"))
                {
                    content += "5\"";
                }
                else
                {
                    content += "3\"";
                }
                String color = "";
                if (h_color != null)
                {
                    color = " color=\"#"
                            + XmlUtils.getAttributeString(h_color, "value")
                            + "\"";
                }
                content += color + "><b>"
                        + XmlUtils.getAttributeString(e, "value")
                        + "</b></font><br/>";
            }
            else if (e.getTagName().equals("li"))
            {
                String href = "";
                if (e.hasAttribute("href"))
                {
                    // The link appears as a second plain-text line under the item, not as a
                    // clickable anchor.
                    href = XmlUtils.getAttributeString(e, "href") + "<br/>";
                }

                content += XmlUtils.getAttributeString(e, "value") + "<br/>"
                        + href;
            }
            else if (e.getTagName().equals("br"))
            {
                content += "<br/>";
            }
        }

        content += "</font></body></html>";
        JEditorPane pane = new JEditorPane("text/html", content);
        if (bgColorString != null)
        {
            // The bg_color value also sets the pane background. For example, FFFFFF parses to
            // 16777215, which is white, and a value that is not hex throws NumberFormatException.
            pane.setBackground(new Color(Integer.parseInt(bgColorString, 16)));
        }
        return pane;
    }


}
