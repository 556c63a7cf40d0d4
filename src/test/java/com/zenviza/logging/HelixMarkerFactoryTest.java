/*
 * Tests the shared marker factory. A name set in any order, with or without duplicates, must map
 * to one cached marker whose name is the smallest name and whose references are the rest. Detached
 * markers must bypass the cache, entries must be checkable, removable and clearable, and markers
 * must refuse changes.
 */
package com.zenviza.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/** Each test uses names of its own, so the shared cache does not tie tests to an order. */
class HelixMarkerFactoryTest {

    private final HelixMarkerFactory factory = HelixMarkerFactory.getInstance();

    /**
     * Lists only the references' names in iteration order, without the marker's own name, so for a
     * cached marker it holds every sorted name but the first.
     */
    private static List<String> referenceNames(Marker marker) {
        List<String> names = new ArrayList<>();
        marker.iterator().forEachRemaining(m -> names.add(m.getName()));
        return names;
    }

    @Test
    void getMarkerIgnoresOrderAndDuplicatesAndCaches() {
        // Sorted and deduplicated, these four names become order-a, order-b, order-c, so order-a
        // is the name and the other two are the references.
        Marker marker = factory.getMarker("order-c", "order-a", "order-b", "order-a");

        // A List with another order and no duplicate must resolve to the identical cached object,
        // not merely an equal one.
        assertSame(marker, factory.getMarker(List.of("order-b", "order-c", "order-a")));
        assertEquals("order-a", marker.getName());
        assertEquals(List.of("order-b", "order-c"), referenceNames(marker));
        assertTrue(marker.contains("order-c"));
    }

    @Test
    void getMarkerFromMarkersTakesEachOwnNameOnly() {
        Marker composite = factory.getMarker("own-a", "own-b");

        // Only each marker's own name is taken, so the composite contributes own-a but not its
        // reference own-b, giving the set own-a, own-c.
        Marker marker = factory.getMarker(composite, MarkerFactory.getMarker("own-c"));

        assertSame(factory.getMarker("own-a", "own-c"), marker);
        assertFalse(marker.contains("own-b"));
    }

    @Test
    void cacheEntriesCanBeCheckedDetachedAndCleared() {
        Marker marker = factory.getMarker("life-a", "life-b");
        assertTrue(factory.exists("life-b", "life-a"));
        assertTrue(factory.exists(Set.of("life-a", "life-b")));

        // Names may come in any order; the call returns true when it removed an entry and false
        // when there was none.
        assertTrue(factory.detachMarker("life-b", "life-a"));
        assertFalse(factory.exists("life-a", "life-b"));
        assertFalse(factory.detachMarker("life-a", "life-b"));
        // After detaching, getMarker caches a fresh instance, and any holder of the old marker
        // keeps an object that is no longer in the cache.
        Marker recreated = factory.getMarker("life-a", "life-b");
        assertNotSame(marker, recreated);
        assertTrue(factory.detachMarker(Set.of("life-a", "life-b")));

        factory.getMarker("life-c");
        factory.clear();
        assertFalse(factory.exists("life-c"));
    }

    @Test
    void detachedMarkersAreNewEachCallAndNeverCached() {
        // Detached markers use the same rule of smallest name first, but each call builds a new
        // object and stores nothing.
        Marker first = factory.getDetachedMarker("loose-b", "loose-a");
        Marker second = factory.getDetachedMarker(Set.of("loose-a", "loose-b"));

        assertNotSame(first, second);
        assertEquals("loose-a", first.getName());
        assertEquals(List.of("loose-b"), referenceNames(second));
        assertFalse(factory.exists("loose-a", "loose-b"));
    }

    @Test
    void markersAndTheirReferencesRejectChanges() {
        Marker marker = factory.getMarker("fixed-a", "fixed-b");
        Marker other = MarkerFactory.getMarker("fixed-c");
        // The iterator and one reference are taken first so that removal through the iterator and
        // changes to a reference are tested too.
        Iterator<Marker> references = marker.iterator();
        Marker reference = references.next();

        assertThrows(UnsupportedOperationException.class, () -> marker.add(other));
        assertThrows(UnsupportedOperationException.class, () -> marker.remove(other));
        assertThrows(UnsupportedOperationException.class, references::remove);
        assertThrows(UnsupportedOperationException.class, () -> reference.add(other));
        // SLF4J's own fixed-b marker must not have gained fixed-c, so the rejected add left it
        // untouched.
        assertFalse(MarkerFactory.getMarker("fixed-b").contains("fixed-c"));
    }

    @Test
    void invalidNamesAndMarkersAreRejected() {
        // Empty or null name and marker inputs, and a null element, must all fail with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> factory.getMarker(new String[0]));
        assertThrows(IllegalArgumentException.class, () -> factory.getMarker("bad", null));
        assertThrows(IllegalArgumentException.class, () -> factory.getMarker((List<String>) null));
        assertThrows(IllegalArgumentException.class, () -> factory.getDetachedMarker((Set<String>) null));
        assertThrows(IllegalArgumentException.class, () -> factory.getMarker((Marker[]) null));
        assertThrows(IllegalArgumentException.class, () -> factory.getMarker(new Marker[0]));
        assertThrows(IllegalArgumentException.class,
                () -> factory.getMarker(MarkerFactory.getMarker("bad"), null));
    }

    @Test
    void noNamesIsNeitherCachedNorDetached() {
        // With no names, exists and detachMarker return false instead of throwing, unlike
        // getMarker with an empty array.
        assertFalse(factory.exists());
        assertFalse(factory.exists(Set.of()));
        assertFalse(factory.detachMarker());
        assertFalse(factory.detachMarker(Set.of()));
    }
}
