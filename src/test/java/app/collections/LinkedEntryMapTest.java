/*
 * Exercises LinkedEntryMap, which keeps insertion order and can walk it forward, backward and from
 * the head. mapOf fills a map through putIfAbsent, using each key's upper case as its value, so a
 * returned value shows which put stored it. keys() drains any iterator into the keys of its
 * entries for comparison with an expected list.
 */
package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LinkedEntryMapTest {
    private static List<Object> keys(Iterator iterator) {
        List<Object> keys = new ArrayList<>();
        while (iterator.hasNext()) {
            keys.add(((Map.Entry) iterator.next()).getKey());
        }
        return keys;
    }

    private static LinkedEntryMap mapOf(String... keys) {
        LinkedEntryMap map = new LinkedEntryMap();
        for (String key : keys) {
            map.putIfAbsent(key, key.toUpperCase());
        }
        return map;
    }

    @Test
    public void keepsInsertionOrderThroughPutRemoveAndBothIterators() {
        LinkedEntryMap map = mapOf("a", "b", "c", "d");
        // putIfAbsent on an existing key returns the stored "A" and keeps it; "other" is dropped.
        assertEquals("A", map.putIfAbsent("a", "other"));
        assertEquals("C", map.remove("c"));
        assertNull(map.remove("missing"));
        // "e" goes to the end, after "d", since "c" is gone; the size is back to four.
        map.putIfAbsent("e", "E");

        assertEquals(4, map.size());
        assertEquals(List.of("a", "b", "d", "e"), keys(map.iterator()));
        assertEquals(List.of("e", "d", "b", "a"), keys(map.descendingIterator()));
        assertEquals("a", map.getFirst().getKey());
        assertEquals("e", map.getLast().getKey());
    }

    @Test
    public void removingDuringIterationAndEmptyMap() {
        LinkedEntryMap map = mapOf("a", "b", "c");
        Iterator forward = map.iterator();
        Iterator backward = map.descendingIterator();
        Iterator head = map.headIterator();
        // Each iterator has already returned its first entry before the map changes below.
        assertEquals("a", ((Map.Entry) forward.next()).getKey());
        assertEquals("c", ((Map.Entry) backward.next()).getKey());
        assertEquals("a", ((Map.Entry) head.next()).getKey());
        map.remove("b");
        map.remove("a");
        map.putIfAbsent("d", "D");
        // The forward and backward ranges were fixed at creation; the head iterator also sees "d".
        assertEquals(List.of("c"), keys(forward));
        // The backward iterator still had "b" and "a" to come; both are removed, so it yields
        // nothing.
        assertEquals(List.of(), keys(backward));
        assertEquals(List.of("c", "d"), keys(head));

        LinkedEntryMap empty = new LinkedEntryMap();
        assertFalse(empty.iterator().hasNext());
        assertFalse(empty.descendingIterator().hasNext());
        assertFalse(empty.headIterator().hasNext());
        // getFirst returns null on an empty map rather than throwing.
        assertNull(empty.getFirst());
    }
}
