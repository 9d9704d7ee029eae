/*
 * Adapts a DOM NodeList to Iterable so it can be walked in a for-each loop. Each call to iterator
 * makes a fresh NodeListIterator whose own index starts at 0, so the same wrapper can be iterated
 * any number of times.
 */
package com.misanix.util.xml;

import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wraps a NodeList to enable the 'for each' syntax for iterating
 * over its nodes, using <code>NodeList.item()</code> and
 * <code>NodeList.getLength()</code>.
 */
public class NodeListIterable implements Iterable<Node> {
    private NodeList list;

    /**
     * new iterate over wrapper for NodeLists
     *
     * @param object any !null NodeList
     */
    public NodeListIterable(NodeList object) {
        list = object;
    }

    @Override
    public Iterator<Node> iterator() {
        return new NodeListIterator(list);
    }

    /**
     * An iterator over NodeLists, supports 'for each' notation from java 5
     */
    public static class NodeListIterator implements Iterator<Node> {
        private NodeList list;
        private int index;

        public NodeListIterator(NodeList ls) {
            list = ls;
            index = 0;
        }

        @Override
        public boolean hasNext() {
            // getLength is read on every call, so a list whose length changes during the walk is
            // checked against its current length.
            return index < list.getLength();
        }

        @Override
        public Node next() {
            // Returns the item at the current index, then advances the index by one.
            return list.item(index++);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
