/*
 * NodeList holding the nodes a NodeIterator yields, so they can be indexed after traversal.
 */
package com.misanix.util.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;

/**
 * A NodeList backed by a list, filled with the nodes returned by a
 * NodeIterator.
 */
public class NodeListImpl implements NodeList {
    protected List<Node> m_NodeList = new ArrayList<Node>();

    /**
     * Appends without clearing, so repeated calls accumulate, and drains the iterator until
     * nextNode returns null.
     */
    public void fill(NodeIterator nodeIterator) {
        Node node = nodeIterator.nextNode();
        while (node != null) {
            m_NodeList.add(node);
            node = nodeIterator.nextNode();
        }
    }

    @Override
    public Node item(int index) {
        // An out-of-range index throws IndexOutOfBoundsException from the list.
        return m_NodeList.get(index);
    }

    @Override
    public int getLength() {
        return m_NodeList.size();
    }
}
