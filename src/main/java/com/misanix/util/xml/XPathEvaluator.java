package com.misanix.util.xml;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

/**
 * Helper to get text using exceptions.
 */
public class XPathEvaluator {

    /**
     * Evaluates the expression and throws if the result is empty.
     *
     * @param xp The xpath expression
     * @param e  The element to search in
     *
     * @return The resulting node text
     *
     * @throws XPathExpressionException
     */
    public static String evaluate(XPathExpression xp, Element e) throws XPathExpressionException {
        // An absent node and an empty text value both evaluate to an empty string, so both throw.
        String result = xp.evaluate(e);
        if (result.isEmpty())
            throw new XPathExpressionException("Element empty/not present.");
        return result;
    }
}
