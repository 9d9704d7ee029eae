package com.misanix.util.xml;

import java.util.Iterator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Wraps a NamedNodeMap to enable the 'for each' syntax for iterating
 * over its nodes, using <code>NamedNodeMap.item()</code> and
 * <code>NamedNodeMap.getLength()</code>.
 */
public class NodeMapIterable implements Iterable<Node> {
    private NamedNodeMap map;

    /**
     * new iterate over wrapper for NamedNodeMaps
     *
     * @param object any !null NamedNodeMap
     */
    public NodeMapIterable(NamedNodeMap object) {
        map = object;
    }

    @Override
    public Iterator<Node> iterator() {
        // Each call gives an independent iterator starting at index 0.
        return new NamedNodeMapIterator(map);
    }

    /**
     * An iterator over NamedNodeMaps, supports 'for each' notation from java 5
     */
    public static class NamedNodeMapIterator implements Iterator<Node> {
        private NamedNodeMap map;
        private int index;

        public NamedNodeMapIterator(NamedNodeMap ls) {
            map = ls;
            index = 0;
        }

        @Override
        public boolean hasNext() {
            // The map is read on every call, so changes to a live map during iteration can skip or
            // repeat nodes.
            return index < map.getLength();
        }

        @Override
        public Node next() {
            return map.item(index++);
        }

        @Override
        public void remove() {
            // Removal is not supported; the iterator only reads the map.
            throw new UnsupportedOperationException();
        }
    }
}
