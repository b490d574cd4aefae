/*
 * Entries live in Node objects chained through prev and next between head and tail, and count
 * tracks the size. remove finds a node through findNode, which subclasses may replace. It then
 * notifies every registered iterator and Cursor while the node is still linked, and only
 * afterwards unlinks it. Iterators from iterator(), descendingIterator() and cursor() register
 * themselves in a weak map, so they are notified only while they are still reachable. equals,
 * hashCode and toString each walk the entries through a fresh ascending iterator.
 */
package app.linked;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A doubly linked map of entries that keeps head and tail and tells its iterators about removed nodes,
 * so iteration stays valid while entries are removed.
 *
 * @param <K> key
 * @param <V> value
 */
public class LinkedEntryMap<K, V> implements Iterable<Map.Entry<K, V>> {
    /**
     * First node, or null when the map is empty; it is package-visible and read directly by
     * Cursor.
     */
    Node<K, V> head;
    private Node<K, V> tail;
    /**
     * Used as a weak set: the Boolean values are never read, and a listener whose iterator is no
     * longer referenced drops out once it is garbage collected.
     */
    private WeakHashMap<NodeRemovalListener<K, V>, Boolean> listeners = new WeakHashMap<>();
    private int count = 0;

    /**
     * Walks from tail to head; the iterator stops at the node that was head when it was created.
     */
    public Iterator<Map.Entry<K, V>> descendingIterator() {
        DescendingIterator<K, V> iterator = new DescendingIterator<>(tail, head);
        listeners.put(iterator, false);
        return iterator;
    }

    /**
     * Linear scan from head comparing keys with equals; it returns null when no key matches, which
     * remove treats as absent.
     */
    protected Node<K, V> findNode(K key) {
        Node<K, V> next = head;
        while (next != null && !next.key.equals(key)) {
            next = next.next;
        }
        return next;
    }

    @Override
    public boolean equals(Object o) {
        //fast checks
        if (o == this) {
            return true;
        }

        if (!(o instanceof LinkedEntryMap)) {
            return false;
        }

        LinkedEntryMap other = (LinkedEntryMap) o;
        // Different sizes settle the answer without walking either list.
        if (size() != other.size()) {
            return false;
        }

        Iterator<Map.Entry<K, V>> iterator1 = iterator();
        Iterator iterator2 = other.iterator();

        while (iterator1.hasNext() && iterator2.hasNext()) {
            Map.Entry<K, V> next1 = iterator1.next();
            Object next2 = iterator2.next();
            // either both nulls or next1 matches next2
            if (!(next1 == null && next2 == null || next1 != null && next1.equals(next2))) {
                return false;
            }
        }

        // Equal only when both iterators run out on the same step.
        return !(iterator1.hasNext() || iterator2.hasNext());
    }

    public Cursor cursor() {
        Cursor cursor = new Cursor();
        listeners.put(cursor, false);
        return cursor;
    }

    @Override
    public int hashCode() {
        // Summing entry hashes matches equals: maps that compare equal hold equal entries, so the
        // sums agree.
        int hash = 0;
        for (Map.Entry<K, V> entry : this) {
            hash += entry.hashCode();
        }
        return hash;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        AscendingIterator<K, V> iterator = new AscendingIterator<>(head, tail);
        listeners.put(iterator, false);
        return iterator;
    }

    /**
     * Returns null both when the key is absent and when the stored value is null.
     */
    public V remove(K key) {
        Node<K, V> before = findNode(key);
        if (before == null) {
            return null;
        }

        count--;

        // Listeners run before any link changes because they read node.prev and node.next to move
        // off the removed node.
        if (!listeners.isEmpty()) {
            for (NodeRemovalListener<K, V> listener : listeners.keySet()) {
                listener.onNodeRemoved(before);
            }
        }

        // Unlinking the first node moves head to its successor; unlinking the last node moves tail
        // to its predecessor.
        Node<K, V> prev = before.prev;
        if (prev != null) {
            prev.next = before.next;
        } else {
            head = before.next;
        }

        Node<K, V> next = before.next;
        if (next != null) {
            next.prev = prev;
        } else {
            tail = prev;
        }

        // The detached node keeps no references into the list.
        before.next = null;
        before.prev = null;
        return before.value;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("[");
        Iterator<Map.Entry<K, V>> iterator = iterator();
        while (iterator.hasNext()) {
            Map.Entry<K, V> next = iterator.next();
            result.append(next.toString());
            if (iterator.hasNext()) {
                result.append(", ");
            }
        }

        result.append("]");
        return result.toString();
    }

    /**
     * Both first() and last() return null on an empty map.
     */
    public Map.Entry<K, V> first() {
        return head;
    }

    public Map.Entry<K, V> last() {
        return tail;
    }

    public int size() {
        return count;
    }


    /**
     * Represents a type, which supports interest in the nodes being removed.
     * Iterators use it to stay valid when nodes are removed during iteration.
     *
     * @param <K> key
     * @param <V> value
     */
    interface NodeRemovalListener<K, V> {
        /**
         * Called by remove while node is still linked to its neighbours.
         */
        void onNodeRemoved(Node<K, V> node);
    }

    /**
     * Iterator that starts at the current head and steps back to the previous node when its current node is removed.
     */
    private class Cursor implements java.util.Iterator<Map.Entry<K, V>>, NodeRemovalListener<K, V> {
        private Node<K, V> current;
        /**
         * True until the first next() call, and again after the node under the cursor was the head
         * and got removed.
         */
        private boolean fresh = true;

        @Override
        public void onNodeRemoved(Node<K, V> node) {
            if (node == current) {
                // Stepping back to prev makes the next call to next() land on the removed node's
                // successor. With A, B, C and the cursor on B, removing B sets current to A, so
                // next() returns C. If the removed node was head, prev is null and fresh restarts
                // the walk from the new head.
                current = current.prev;
                fresh = current == null;
            }
        }

        @Override
        public Map.Entry<K, V> next() {
            if (fresh) {
                fresh = false;
                current = head;
            } else {
                current = current != null ? current.next : null;
            }
            return current;
        }

        @Override
        public boolean hasNext() {
            // Before the first step it asks whether any node exists; after that it asks whether
            // the current node has a successor.
            return fresh ? head != null : current != null && current.next != null;
        }
    }

    private static class DescendingIterator<K, V> extends BaseIterator<K, V> {
        DescendingIterator(Node<K, V> start, Node<K, V> end) {
            super(start, end);
        }

        @Override
        Node<K, V> opposite(Node<K, V> end) {
            // For a descending walk, end is on the head side, so a removed end is replaced by the
            // node after it, which is the new last node to visit.
            return end.next;
        }

        @Override
        Node<K, V> successor(Node<K, V> cursor) {
            return cursor.prev;
        }
    }

    static class AscendingIterator<K, V> extends BaseIterator<K, V> {
        AscendingIterator(Node<K, V> start, Node<K, V> end) {
            super(start, end);
        }

        @Override
        Node<K, V> opposite(Node<K, V> end) {
            // For an ascending walk, end is on the tail side, so a removed end is replaced by the
            // node before it.
            return end.prev;
        }

        @Override
        Node<K, V> successor(Node<K, V> cursor) {
            return cursor.next;
        }
    }

    /**
     * A default iterator instance, which is really handy when you want to iterate over existing map/list
     *
     * @param <K> key
     * @param <V> value
     */
    private static abstract class BaseIterator<K, V> implements java.util.Iterator<Map.Entry<K, V>>, NodeRemovalListener<K, V> {
        Node<K, V> end;
        /**
         * The node the next call to next() returns, or null when the walk is over; end is the last
         * node to return.
         */
        Node<K, V> cursor;

        BaseIterator(Node<K, V> start, Node<K, V> end) {
            this.end = end;
            this.cursor = start;
        }

        @Override
        public void onNodeRemoved(Node<K, V> node) {
            // The removed node is the only one left to visit, so both are cleared and hasNext
            // turns false.
            if (end == node && node == cursor) {
                end = cursor = null;
            }

            if (end == node) {
                end = opposite(end);
            }

            if (cursor == node) {
                // Advances before remove clears the node's links, while successor can still reach
                // the neighbour.
                cursor = nextCursor();
            }
        }

        private Node<K, V> nextCursor() {
            // Yields null once the end node has been handed out, or when no end remains.
            return cursor == end || end == null ? null : successor(cursor);
        }

        @Override
        public Map.Entry<K, V> next() {
            // Past the end this returns null rather than throwing.
            Node<K, V> current = cursor;
            cursor = nextCursor();
            return current;
        }

        @Override
        public boolean hasNext() {
            return cursor != null;
        }

        abstract Node<K, V> opposite(Node<K, V> end);

        abstract Node<K, V> successor(Node<K, V> cursor);
    }

    static class Node<K, V> implements Map.Entry<K, V> {
        Node<K, V> next;
        Node<K, V> prev;
        K key;
        V value;

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            if (!(o instanceof Node)) {
                return false;
            }

            Node node = (Node) o;
            // Equality takes only the key and value, not the neighbours.
            return key.equals(node.key) && value.equals(node.value);
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            // Key hash XOR value hash.
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public V setValue(V value) {
            // Entries are read-only through this interface.
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }
}
