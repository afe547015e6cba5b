/*
 * Stores key-value entries in insertion order as a doubly linked list of immutable Node entries,
 * with lookup by key in linear time. Every iterator is registered as a Listener in a WeakHashMap,
 * and remove notifies every live iterator of the node that is leaving. This lets iteration
 * continue across removals, and iterators nobody references any more drop out of that map by
 * themselves. ForwardIterator and BackwardIterator walk a fixed range between two nodes captured
 * at creation. HeadIterator follows the live list, so it also sees entries appended later.
 * Equality and hashCode are computed over the entries in order.
 */
package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class LinkedEntryMap implements Iterable<Map.Entry> {

    /**
     * Package-private so HeadIterator, an inner class, can read the current first node at each
     * step.
     */
    Node<Object, Object> head;
    private Node<Object, Object> tail;
    /**
     * Weak keys let an iterator be garbage-collected once its caller drops it; only the key set is
     * used.
     */
    private final WeakHashMap<Listener, Boolean> iterators = new WeakHashMap<>();
    private int count = 0;

    public Map.Entry getFirst() {
        return head;
    }

    /**
     * Returns the first node whose key equals the argument, or null. The stored key's equals is
     * called, so a null argument matches nothing.
     */
    protected Node<Object, Object> findNode(Object key) {
        Node node;
        // walk forward until the key matches or the list ends
        for(node = head; node != null && !node.key.equals(key); node = node.next) {

        }
        return node;
    }

    public HeadIterator headIterator(){
        HeadIterator iterator = new HeadIterator();
        iterators.put(iterator,false);
        return iterator;
    }

    /**
     * Walks from tail back to head. The range is fixed at creation, so entries added afterwards
     * are not visited.
     */
    public Iterator descendingIterator(){
        BackwardIterator iterator = new BackwardIterator(tail, head);
        iterators.put(iterator,false);
        return iterator;
    }

    public Map.Entry getLast() {
        return tail;
    }
    /**
     * Maps are equal when they hold equal entries in the same order, so [a=1, b=2] and [b=2, a=1]
     * differ. Each call registers two more iterators as listeners.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LinkedEntryMap)) {
            return false;
        }
        LinkedEntryMap other = (LinkedEntryMap) o;
        if (size() != other.size()) {
            return false;
        }
        Iterator thisIterator = iterator();
        Iterator otherIterator = other.iterator();
        while (thisIterator.hasNext() && otherIterator.hasNext()) {
            Map.Entry next = (Map.Entry) thisIterator.next();
            Object object = otherIterator.next();
            if ((next == null && object != null) || (next != null && !next.equals(object))) {
                return false;
            }
        }
        return !thisIterator.hasNext() && !otherIterator.hasNext();
    }

    /**
     * Does not check for an existing key; putIfAbsent is what keeps keys unique.
     */
    Node<Object, Object> addLast(Object key, Object value) {
        Node<Object,Object> node = new Node<Object, Object>(key, value);
        count++;
        if (tail == null) {
            head = node;
            tail = node;
            return node;
        }
        tail.next = node;
        node.prev = tail;
        tail = node;
        return node;
    }

    /**
     * Returns the existing value, left unchanged, or returns null after appending the new entry.
     */
    public Object putIfAbsent(Object key, Object value){
        Node<Object, Object> existing = findNode(key);
        if(existing != null) return existing.value;
        addLast(key, value);
        return null;
    }

    public Object remove(Object key) {
        Node<Object, Object> toRemove = findNode(key);
        if (toRemove == null) {
            return null;
        }
        count--;
        // Listeners run before the links change, so each iterator can still read the removed
        // node's prev and next links to step past it.
        if (!iterators.isEmpty()) {
            for (Listener iter : iterators.keySet()) {
                iter.onNodeRemoved(toRemove);
            }
        }
        Node<Object, Object> prev = toRemove.prev;
        Node<Object, Object> next = toRemove.next;

        if(prev != null) prev.next = toRemove.next;
        else head = toRemove.next;

        if(next != null) next.prev = prev;
        else tail = prev;

        // The removed node's own links are cleared so it no longer points into the list.
        toRemove.next = null;
        toRemove.prev = null;
        return toRemove.value;
    }

    /**
     * A sum of the entry hashes, so maps that are equal as defined above get equal hashes.
     */
    @Override
    public int hashCode() {
        int h = 0;
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            h += ((Map.Entry) iterator.next()).hashCode();
        }
        return h;
    }

    /**
     * A forward range from the current head to the current tail, fixed at creation.
     */
    @Override
    public Iterator iterator() {
        ForwardIterator currIt = new ForwardIterator(head, tail);
        iterators.put(currIt,false);
        return currIt;
    }

    public int size() {
        return count;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("[");
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            result.append(((Map.Entry) iterator.next()).toString());
            if (iterator.hasNext()) {
                result.append(", ");
            }
        }
        result.append("]");
        return result.toString();
    }

    /**
     * An entry that is also a list link. key and value are final and setValue throws, so only the
     * links ever change.
     */
    static class Node<K, V> implements Map.Entry<K, V> {
        Node<K, V> next;
        Node<K, V> prev;
        final K key;
        final V value;

        Node(K k, V v) {
            key = k;
            value = v;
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
        public V setValue(V v) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }

        @Override
        public int hashCode() {
            // Key hash XOR value hash, the combination Map.Entry defines.
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Node)) {
                return false;
            }
            Node<K,V> other = (Node<K,V>) o;
            return key.equals(other.key) && value.equals(other.value);
        }
    }

    /**
     * The package-private abstract method means only classes in this package can be notified of
     * removals.
     */
    public abstract static class Listener {
        abstract void onNodeRemoved(Node node);
    }

    static class ForwardIterator extends BaseIterator {

        ForwardIterator(Node<?, ?> next, Node<?, ?> end) {
            super(next, end);
        }

        @Override
        Node<Object, Object> previousOf(Node<?, ?> node) {
            return (Node<Object, Object>) node.prev;
        }

        @Override
        Node<Object, Object> nextOf(Node<?, ?> node) {
            return (Node<Object, Object>) node.next;
        }
    }

    /**
     * Swaps next and prev so that BaseIterator's logic runs from tail toward head.
     */
    private static class BackwardIterator extends BaseIterator {

        BackwardIterator(Node<?, ?> next, Node<?, ?> end) {
            super(next, end);
        }

        @Override
        Node<Object, Object> previousOf(Node<?, ?> node) {
            return (Node<Object, Object>) node.next;
        }

        @Override
        Node<Object, Object> nextOf(Node<?, ?> node) {
            return (Node<Object, Object>) node.prev;
        }
    }
    /**
     * Tracks the last node returned rather than the next one, which lets it reach entries appended
     * after it was created. If the current node is removed, current steps back to its predecessor,
     * so the next call yields the removed node's successor. If the removed node was the first, it
     * returns to the start and the next call reads head again.
     */
    public class HeadIterator extends Listener implements Iterator {
        private Node current;  // we just started, no elements returned
        private boolean atStart = true;

        HeadIterator() {}

        @Override
        void onNodeRemoved(Node node) {
            if(node == current){
                current = current.prev;
                atStart = current == null;
            }
        }
        @Override
        public Map.Entry next() {
            if(atStart){
                atStart = false;
                current = head;
            } else {
                current = current != null ? current.next : null;
            }
            return current;
        }
        @Override
        public boolean hasNext() {
            // Before the first next() this is true exactly when the list has a head; afterwards,
            // only when the current node has a successor.
            if(atStart) return head != null;
            else return current != null && current.next != null;
        }
    }

    /**
     * Holds the node to return next and the last node of the range; stop is inclusive. advance
     * yields null once next reaches stop, or when stop is null.
     */
    private abstract static class BaseIterator extends Listener implements Iterator
    {
        Node<Object,Object> next;
        Node<Object,Object> stop;
        BaseIterator(Node<?, ?> start, Node<?, ?> stopWith)
        {
            stop = (Node<Object,Object>) stopWith;
            next = (Node<Object,Object>) start;
        }
        private Node<Object,Object> advance(){
            return next == stop || stop == null ? null : nextOf(next);
        }
        /**
         * Shrinks the range before the list unlinks the node. Forward over A, B, C with next at B
         * and stop at C: removing C moves stop to B, and removing B then clears both, which ends
         * iteration. With next at A, removing A moves next to B.
         */
        @Override
        public void onNodeRemoved(Node node)
        {
            if(stop == node && node == next){
                // stop == next == node => no elements to iterate
                next = stop = null;
            }

            if(stop == node){
                // this can only happen when stop != next
                stop = previousOf(stop);
            }

            if(next == node) {
                next = advance();
            }
        }
        abstract Node<Object,Object> previousOf(Node<?,?> node);
        abstract Node<Object,Object> nextOf(Node<?,?> node);

        @Override
        public Map.Entry next() {
            Node<Object,Object> tmp = next;
            // Advances before returning, so a later removal of the returned node does not disturb
            // the position.
            next = advance();
            return tmp;
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }
    }

}
