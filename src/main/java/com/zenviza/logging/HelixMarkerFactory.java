package com.zenviza.logging;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Creates and caches SLF4J Markers with safe, set-based composition.
 * <p>
 * Design goals:
 * <ul>
 *   <li><b>Singleton</b>: one cache for the whole app (no explicit instantiation).</li>
 *   <li><b>Order-insensitive</b>: markers are keyed by the <i>set</i> of names.</li>
 *   <li><b>Null-safe input API</b>: names may only be provided as Strings (nulls rejected)
 *       <b>or</b> as Markers (nulls rejected).</li>
 *   <li><b>Immutable canonical composite</b>: the canonical return value for a given set
 *       is an unmodifiable Marker (mutations throw {@link UnsupportedOperationException}).</li>
 *   <li><b>Ad-hoc detached composites</b>: you can build a fresh composite that is not
 *       cached via {@link #getDetachedMarker(String...)}.</li>
 * </ul>
 *
 * <p><b>Semantics</b></p>
 * <ul>
 *   <li>{@link #getMarker(String...)} / {@link #getMarker(java.util.List)} return a cached,
 *       immutable composite for the provided names.</li>
 *   <li>{@link #getMarker(Marker...)} collects the names of the given markers
 *       and returns the cached composite for that set.</li>
 *   <li>{@link #detachMarker(String...)} / {@link #detachMarker(java.util.Set)} removes a cached
 *       composite handle if present so that a future call recreates it.</li>
 *   <li>The {@code getDetachedMarker} methods build a <b>new</b> composite every time and <b>do not</b> cache it.</li>
 * </ul>
 *
 * <p><b>Threading</b>: concurrent, lock-free reads via {@link java.util.concurrent.ConcurrentMap#computeIfAbsent}.
 * Mutations beyond the provided API are not supported on returned markers.</p>
 *
 * <p><b>Memory</b>: canonical markers are strongly referenced by this class’s cache.
 * There is no eviction; call {@link #clear()}
 * (or naturally restart) if your application creates enough distinct combinations to matter.</p>
 */
public final class HelixMarkerFactory {

    /** Single instance */
    private static final HelixMarkerFactory INSTANCE = new HelixMarkerFactory();

    /**
     * Cache of canonical composite markers keyed by an order-insensitive set of names.
     */
    private final ConcurrentMap<Set<String>, Marker> markerCache = new ConcurrentHashMap<>();

    private HelixMarkerFactory() { }

    /** Get the single instance. */
    public static HelixMarkerFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Get or create a cached composite marker for the provided names.
     *
     * @param names one or more non-null marker names (no nulls allowed)
     * @return an immutable composite marker (unmodifiable wrapper)
     * @throws IllegalArgumentException if {@code names} is null/empty or contains nulls
     */
    public Marker getMarker(final String... names) {
        // Duplicates and order do not matter: ("b", "a", "a") and ("a", "b") both map to the key
        // [a, b] and return the same instance.
        return getMarker(Arrays.asList(names));
    }

    /**
     * Get or create a cached composite marker for the provided names.
     *
     * @param names non-empty collection with no nulls
     * @return an immutable composite marker (unmodifiable wrapper)
     * @throws IllegalArgumentException if {@code names} is null/empty or contains nulls
     */
    public Marker getMarker(final List<String> names) {
        // Validation has to run before canonicalKey, because a TreeSet rejects null elements with
        // NullPointerException rather than the IllegalArgumentException documented here.
        validateNames(names);
        final Set<String> key = canonicalKey(names);
        // computeIfAbsent builds at most one composite per key, so concurrent callers with the
        // same name-set get the same instance until it is detached or cleared.
        return markerCache.computeIfAbsent(key, this::buildComposite);
    }

    /**
     * Get or create a cached composite marker whose name-set consists of the
     * names of the provided markers. Nulls are rejected.
     *
     * @param markers one or more non-null markers
     * @return an immutable composite marker for the set of names
     * @throws IllegalArgumentException if {@code markers} is null/empty or contains nulls
     */
    public Marker getMarker(final Marker... markers) {
        if (markers == null || markers.length == 0) {
            throw new IllegalArgumentException("Markers must not be null or empty");
        }
        // Only each marker's own name is read, not its references, so a composite built for {a, b}
        // contributes just "a". HelixMarkers flattens references instead.
        final List<String> names = Arrays.stream(markers)
                .peek(m -> {
                    // The null check sits before map so a null element fails with
                    // IllegalArgumentException instead of a NullPointerException from getName.
                    if (m == null) throw new IllegalArgumentException("Markers must not contain nulls");
                })
                .map(Marker::getName)
                .collect(Collectors.toList());
        return getMarker(names);
    }

    /**
     * @param names order-insensitive names (duplicates fine)
     * @return true if a cached composite already exists for this name-set
     */
    public boolean exists(final String... names) {
        // Empty input returns false instead of throwing; no empty key can be cached because
        // getMarker rejects it.
        if (names == null || names.length == 0) return false;
        return markerCache.containsKey(canonicalKey(Arrays.asList(names)));
    }

    /**
     * @param names order-insensitive set of names
     * @return true if a cached composite already exists for this name-set
     */
    public boolean exists(final Set<String> names) {
        if (names == null || names.isEmpty()) return false;
        // The key is rebuilt as a sorted set, so any Set with the same elements matches, whatever
        // its implementation.
        return markerCache.containsKey(canonicalKey(names));
    }

    /**
     * Detach (remove) a cached marker composite if present so that a future call
     * recreates it.
     *
     * @param names names identifying the composite
     * @return true if a cached entry existed and was removed
     */
    public boolean detachMarker(final String... names) {
        if (names == null || names.length == 0) return false;
        // Only the cache entry goes; markers already handed out keep working, but the next
        // getMarker returns a new instance.
        return markerCache.remove(canonicalKey(Arrays.asList(names))) != null;
    }

    /**
     * Detach (remove) a cached marker composite if present so that a future call
     * recreates it.
     *
     * @param names set of names identifying the composite
     * @return true if a cached entry existed and was removed
     */
    public boolean detachMarker(final Set<String> names) {
        if (names == null || names.isEmpty()) return false;
        return markerCache.remove(canonicalKey(names)) != null;
    }

    /** Clear all cached composites. Future calls will recreate them. */
    public void clear() {
        markerCache.clear();
    }

    /**
     * Returns an <b>immutable</b> detached composite that is not cached.
     * Names may be duplicated; order is ignored.
     *
     * @param names non-empty, no nulls
     * @return a newly created immutable composite
     * @throws IllegalArgumentException if {@code names} is null/empty or contains nulls
     */
    public Marker getDetachedMarker(final String... names) {
        validateNames(Arrays.asList(names));
        // Same build as the cached path, so the result has the canonical structure but is a
        // separate instance.
        return buildComposite(canonicalKey(Arrays.asList(names)));
    }

    /**
     * Returns an <b>immutable</b> detached composite that is not cached.
     * Intended for convenience with Set inputs.
     *
     * @param names non-empty, no nulls
     * @return a newly created immutable composite
     * @throws IllegalArgumentException if {@code names} is null/empty or contains nulls
     */
    public Marker getDetachedMarker(final Set<String> names) {
        validateNames(names);
        return buildComposite(canonicalKey(names));
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------

    private void validateNames(final Collection<String> names) {
        // Empty is rejected because buildComposite would have no name to use as the root.
        if (names == null || names.isEmpty() || names.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Marker names must not be null or empty");
        }
    }

    /** Creates a canonical (order-insensitive) key for the given names. */
    private Set<String> canonicalKey(final Collection<String> names) {
        // TreeSet enforces stable, sorted order
        return Collections.unmodifiableSet(new TreeSet<>(names));
    }

    /** Build a mutable composite then wrap it with an unmodifiable view. */
    private Marker buildComposite(final Set<String> sortedNames) {
        // The root takes the first name in sorted order and becomes the composite's name:
        // {"security", "auth"} yields root "auth" with a reference to "security". A one-name set
        // yields a marker with no references.
        Marker root = null;
        for (String name : sortedNames) {
            // Fetching the child for the root name as well registers that name with MarkerFactory;
            // references always point to those shared registered instances.
            Marker child = MarkerFactory.getMarker(name);
            if (root == null) {
                // The root gets children added, so it must not be the shared registered instance
                root = MarkerFactory.getDetachedMarker(name);
            } else {
                root.add(child);
            }
        }
        // An empty set would leave root null and fail in the constructor's requireNonNull; callers
        // validate first.
        return new UnmodifiableMarker(root);
    }

    /**
     * Minimal immutable view around a mutable {@link Marker} instance. All mutating
     * methods throw UnsupportedOperationException. Iterators that expose nested
     * references are also unmodifiable.
     */
    private record UnmodifiableMarker(Marker delegate) implements Marker {

        /**
         * equals and hashCode are generated from the delegate component, as for any record.
         */
        private UnmodifiableMarker(final Marker delegate) {
            this.delegate = Objects.requireNonNull(delegate);
        }

        @Override
        public String getName() {
            return delegate.getName();
        }

        @Override
        public void add(Marker reference) {
            throw new UnsupportedOperationException("immutable marker");
        }

        @Override
        public boolean remove(Marker reference) {
            throw new UnsupportedOperationException("immutable marker");
        }

        @Override
        public boolean hasChildren() {
            return delegate.hasChildren();
        }

        @Override
        public boolean hasReferences() {
            return delegate.hasReferences();
        }

        @Override
        public Iterator<Marker> iterator() {
            final Iterator<Marker> it = delegate.iterator();
            return new Iterator<Marker>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                // Wrapping each reference stops callers from calling add() on the shared
                // registered markers reached through iteration; each call yields a fresh wrapper.
                @Override
                public Marker next() {
                    // Defensive: wrap nested references in the same unmodifiable type
                    return new UnmodifiableMarker(it.next());
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException("immutable marker");
                }
            };
        }

        @Override
        public boolean contains(Marker other) {
            return delegate.contains(other);
        }

        @Override
        public boolean contains(String name) {
            // Lookup delegates, so names among the references match as the underlying marker
            // matches them.
            return delegate.contains(name);
        }

        @Override
        public String toString() {
            return delegate.toString();
        }
    }
}
