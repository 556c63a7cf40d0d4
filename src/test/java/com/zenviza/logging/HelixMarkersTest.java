/*
 * Tests the static helpers built on the factory. Each public Marker constant must be the cached
 * marker for its lowercased field name. of must return cached markers and detached uncached ones,
 * extending a base must fold in its name and references, and a null base must be rejected.
 */
package com.zenviza.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.slf4j.Marker;

/** The cache is never cleared here, so the constants stay the cached instances. */
class HelixMarkersTest {

    private final HelixMarkerFactory factory = HelixMarkerFactory.getInstance();

    @Test
    void eachConstantIsTheCachedMarkerOfItsName() throws IllegalAccessException {
        // getFields lists only public fields, and the filter keeps the static ones of type Marker,
        // so each such constant is checked.
        for (Field field : HelixMarkers.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == Marker.class) {
                // The root locale keeps the lowercasing independent of the default locale, so
                // SECURITY becomes security.
                String name = field.getName().toLowerCase(Locale.ROOT);
                assertSame(factory.getMarker(name), field.get(null), field.getName());
            }
        }
    }

    @Test
    void ofIsCachedAndDetachedIsNot() {
        assertSame(factory.getMarker("mk-b", "mk-a"), HelixMarkers.of("mk-a", "mk-b"));

        // Names are still sorted, so mk-c is the name, but each call returns a new object and the
        // cache gains no entry.
        Marker detached = HelixMarkers.detached("mk-d", "mk-c");
        assertNotSame(detached, HelixMarkers.detached("mk-c", "mk-d"));
        assertEquals("mk-c", detached.getName());
        assertFalse(factory.exists("mk-c", "mk-d"));
    }

    @Test
    void extendingABaseFlattensItsReferences() {
        Marker base = HelixMarkers.of(HelixMarkers.SECURITY, "auth");
        assertSame(factory.getMarker("auth", "security"), base);

        Marker withName = HelixMarkers.of(base, "mfa");
        // Each marker argument adds its name and its references, so the pii/audit composite adds
        // both, unlike the factory's marker overload, which takes names only.
        Marker withMarkers = HelixMarkers.of(HelixMarkers.MFA, base, HelixMarkers.of("pii", "audit"));
        assertSame(factory.getMarker("auth", "mfa", "security"), withName);
        assertSame(factory.getMarker("audit", "auth", "mfa", "pii", "security"), withMarkers);

        // Builds the same flattened name set but keeps it out of the cache, as the exists checks
        // confirm.
        Marker detachedWithName = HelixMarkers.detached(base, "ext-x");
        Marker detachedWithMarkers = HelixMarkers.detached(base, HelixMarkers.of("ext-y", "ext-z"));
        assertEquals(Set.of("auth", "security", "ext-x"), HelixMarkers.namesOf(detachedWithName));
        assertEquals(Set.of("auth", "security", "ext-y", "ext-z"), HelixMarkers.namesOf(detachedWithMarkers));
        assertFalse(factory.exists("auth", "security", "ext-x"));
        assertFalse(factory.exists("auth", "security", "ext-y", "ext-z"));
    }

    @Test
    void namesOfFlattensAndRejectsANullBase() {
        Marker marker = HelixMarkers.of(HelixMarkers.of("nm-a", "nm-b"), HelixMarkers.PII);
        assertEquals(Set.of("nm-a", "nm-b", "pii"), HelixMarkers.namesOf(marker));

        assertThrows(IllegalArgumentException.class, () -> HelixMarkers.of((Marker) null, "x"));
        assertThrows(IllegalArgumentException.class, () -> HelixMarkers.of((Marker) null, HelixMarkers.PII));
        assertThrows(IllegalArgumentException.class, () -> HelixMarkers.detached((Marker) null, "x"));
        assertThrows(IllegalArgumentException.class, () -> HelixMarkers.detached((Marker) null, HelixMarkers.PII));
        assertThrows(IllegalArgumentException.class, () -> HelixMarkers.namesOf(null));
    }
}
