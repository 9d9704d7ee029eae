/*
 * DOM NodeFilter that accepts an element only when its tag name matches, unless the configured
 * name is empty, and every configured attribute passes. An empty expected value requires only that
 * the attribute exists, a non-empty one requires an equal value, and names in
 * m_AttributesNotFilterIfNotFound may be absent altogether. Only FILTER_ACCEPT or FILTER_REJECT is
 * returned, never FILTER_SKIP.
 */
package com.misanix.util.xml;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

public class AttributeFilter implements NodeFilter {
    protected String m_ElementTagName = "";
    protected HashMap<String, String> m_Attributes;
    /**
     * Attribute names whose absence does not reject the element.
     */
    protected HashSet<String> m_AttributesNotFilterIfNotFound;

    public AttributeFilter(String elementTagName) {
        m_ElementTagName = elementTagName;
        m_Attributes = new HashMap<String, String>();
        m_AttributesNotFilterIfNotFound = new HashSet<String>();
    }

    /**
     * An empty expected value means the attribute only has to be present.
     */
    public AttributeFilter(String elementTagName, String attrName) {
        m_ElementTagName = elementTagName;
        m_Attributes = new HashMap<String, String>();
        m_Attributes.put(attrName, "");
        m_AttributesNotFilterIfNotFound = new HashSet<String>();
    }

    public AttributeFilter(String elementTagName, String attrName, String attrValue, boolean filterAttribIfNotFound) {
        m_ElementTagName = elementTagName;
        m_Attributes = new HashMap<String, String>();
        m_Attributes.put(attrName, attrValue);
        m_AttributesNotFilterIfNotFound = new HashSet<String>();
        // With filterAttribIfNotFound false, a missing attribute is tolerated; e.g. for ("item",
        // "type", "a", false), <item/> and <item type="a"/> are accepted but <item type="b"/> is
        // rejected.
        if (!filterAttribIfNotFound)
            m_AttributesNotFilterIfNotFound.add(attrName);
    }

    public AttributeFilter(String elementTagName, HashMap<String, String> attributes) {
        m_ElementTagName = elementTagName;
        // The given map is stored as is, so later changes to it change what this filter accepts.
        m_Attributes = attributes;
        m_AttributesNotFilterIfNotFound = new HashSet<String>();
    }

    @Override
    public short acceptNode(Node node) {
        if (node == null)
            return FILTER_REJECT;

        if (!(node instanceof Element))
            return FILTER_REJECT;

        Element element = (Element) node;
        if (!m_ElementTagName.isEmpty() && !element.getNodeName().equals(m_ElementTagName))
            return FILTER_REJECT;

        Iterator<String> it = m_Attributes.keySet().iterator();
        while (it.hasNext()) {
            String attrName = it.next();
            if (attrName == null)
                return FILTER_REJECT;
            // Reduces to this: a named attribute that the element lacks rejects it, unless the
            // name is in the tolerated set.
            if (!attrName.isEmpty() && !element.hasAttribute(attrName)
                    && (element.hasAttribute(attrName) || !m_AttributesNotFilterIfNotFound.contains(attrName)))
                return FILTER_REJECT;
            String attrValue = m_Attributes.get(attrName);
            if (attrValue == null)
                return FILTER_REJECT;
            if (!attrValue.isEmpty() && (!element.hasAttribute(attrName) || !element.getAttributeNode(attrName).getValue().equals(attrValue))) {
                if (!element.hasAttribute(attrName) && m_AttributesNotFilterIfNotFound.contains(attrName)) {
                    continue;
                } else {
                    return FILTER_REJECT;
                }
            }
        }

        return FILTER_ACCEPT;
    }
}
