package com.zenviza.logging;

import com.zenviza.assertion.Require;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Marker;

/**
 * Marker registry for observability, security classification,
 * and domain tagging. This class uses a lightweight composition model:
 * markers are identified by a string name and composed by providing multiple
 * names.
 *
 * <h3>Key design points</h3>
 * <ul>
 *   <li>Immutable, thread-safe constants.</li>
 *   <li>Order-insensitive composition backed by {@link HelixMarkerFactory}.</li>
 *   <li>Convenience helpers to build new composites from existing markers.</li>
 * </ul>
 *
 * <h3>Usage</h3>
 * <pre>{@code
 *   // Create canonical, cached markers by name:
 *   Marker m1 = HelixMarkers.of("security", "auth");
 *
 *   // Extend an existing marker with additional names:
 *   Marker m2 = HelixMarkers.of(HelixMarkers.SECURITY, "auth");
 *
 *   // Create a detached (un-cached) composite:
 *   Marker m3 = HelixMarkers.detached("temp_run", "scratch");
 * }</pre>
 */
public final class HelixMarkers {

    /** Central marker factory (single entry point for creation). */
    private static final HelixMarkerFactory M = HelixMarkerFactory.getInstance();

    private HelixMarkers() {
        // no instantiation
    }

    // -----------------------------------------------------------------------------------------
    // Foundational tags (coarse categories)
    // -----------------------------------------------------------------------------------------

    /** Audit events (immutable, compliance relevant). */
    public static final Marker AUDIT        = M.getMarker("audit");

    /** Health / readiness / liveness checks and probes. */
    public static final Marker HEALTHCHECK  = M.getMarker("healthcheck");

    /** External/system integration messages or lifecycle events. */
    public static final Marker INTEGRATION  = M.getMarker("integration");

    /** Payment Card Industry data or controls. */
    public static final Marker PCI          = M.getMarker("pci");

    /** Personal Health Information (HIPAA). */
    public static final Marker PHI          = M.getMarker("phi");

    /** Personally Identifiable Information (GDPR/CCPA). */
    public static final Marker PII          = M.getMarker("pii");

    /** Security-relevant events (authn/z anomalies, policy hits, etc.). */
    public static final Marker SECURITY     = M.getMarker("security");

    // -----------------------------------------------------------------------------------------
    // Domain tags
    // -----------------------------------------------------------------------------------------

    /** Authentication flows (login, token issue/refresh, revoke, etc.). */
    public static final Marker AUTH         = M.getMarker("auth");

    /** Cache read/write/evict and stat events. */
    public static final Marker CACHE        = M.getMarker("cache");

    /** Database access and lifecycle events (pool, migrations, etc.). */
    public static final Marker DB           = M.getMarker("db");

    /** Deprecation notices for APIs, flags, or endpoints. */
    public static final Marker DEPRECATION  = M.getMarker("deprecation");

    /** Feature flag decisions and evaluations. */
    public static final Marker FEATURE_FLAG = M.getMarker("feature_flag");

    /** HTTP request/response lifecycle (filters, handlers, etc.). */
    public static final Marker HTTP         = M.getMarker("http");

    /** Inbound payloads/messages crossing system boundaries. */
    public static final Marker INBOUND      = M.getMarker("inbound");

    /** Multi-factor authentication challenges/enrollment/verification. */
    public static final Marker MFA          = M.getMarker("mfa");

    /** Outbound payloads/messages crossing system boundaries. */
    public static final Marker OUTBOUND     = M.getMarker("outbound");

    /** Message queue produce/consume/ack/nack/DLQ. */
    public static final Marker QUEUE        = M.getMarker("queue");

    /** Remote Procedure Calls (gRPC, JSON-RPC, etc.). */
    public static final Marker RPC          = M.getMarker("rpc");

    /** SQL statements or ORM lifecycle events. */
    public static final Marker SQL          = M.getMarker("sql");

    /** Storage/filesystem/object store operations. */
    public static final Marker STORAGE      = M.getMarker("storage");

    // -----------------------------------------------------------------------------------------
    // Operational status tags (cross-cutting)
    // -----------------------------------------------------------------------------------------

    /*
     * M is declared above every constant, and static fields initialize in textual order, so moving
     * a constant before M would fail at class load. Each constant is the cached single-name
     * composite from M, not the registered MarkerFactory instance, and rejects add().
     */
    public static final Marker ABORTED   = M.getMarker("aborted");
    public static final Marker DENIED    = M.getMarker("denied");
    public static final Marker FAILURE   = M.getMarker("failure");
    public static final Marker IGNORED   = M.getMarker("ignored");
    public static final Marker INVALID   = M.getMarker("invalid");
    public static final Marker PENDING   = M.getMarker("pending");
    public static final Marker RETRY     = M.getMarker("retry");
    public static final Marker STARTED   = M.getMarker("started");
    public static final Marker STOPPED   = M.getMarker("stopped");
    public static final Marker SUCCESS   = M.getMarker("success");
    public static final Marker THROTTLED = M.getMarker("throttled");
    public static final Marker TIMEOUT   = M.getMarker("timeout");

    // -----------------------------------------------------------------------------------------
    // Creation & composition helpers
    // -----------------------------------------------------------------------------------------

    /**
     * Create (or fetch from cache) a canonical composite marker for the given names.
     * Order-insensitive and thread-safe.
     *
     * @param names one or more marker names
     * @return canonical cached composite marker
     */
    public static Marker of(String... names) {
        // Goes through the cache. After the factory is cleared or the entry detached, of("audit")
        // returns a new instance that is not AUDIT.
        return M.getMarker(names);
    }

    /**
     * Create a detached, un-cached composite marker for the given names.
     * Use when you do not want to pollute or reference the global cache.
     *
     * @param names one or more marker names
     * @return detached (non-cached) composite marker
     */
    public static Marker detached(String... names) {
        return M.getDetachedMarker(names);
    }

    /**
     * Return a new composite by extending the names of {@code base} with {@code moreNames}.
     * Result is a canonical cached marker.
     *
     * @param base      existing marker to extend (its names are preserved)
     * @param moreNames names to add
     * @return canonical cached composite marker
     */
    public static Marker of(Marker base, String... moreNames) {
        Require.nonNullValue(base);
        // flattenToNames returns a fresh TreeSet, so adding to it changes nothing shared. Nested
        // references are included: base {auth, security} plus "mfa" gives {auth, mfa, security}.
        Set<String> names = flattenToNames(base);
        if (moreNames != null && moreNames.length > 0) {
            // A null in moreNames makes the TreeSet throw NullPointerException here, before the
            // factory's own check.
            names.addAll(Arrays.asList(moreNames));
        }
        // toArray selects the String... overload; the Marker... overload would read only top-level
        // names.
        return M.getMarker(names.toArray(new String[0]));
    }

    /**
     * Return a new composite by extending the names of {@code base} with names from {@code others}.
     * Result is a canonical cached marker.
     *
     * @param base   existing marker
     * @param others zero or more markers whose names will be unioned in
     * @return canonical cached composite marker
     */
    public static Marker of(Marker base, Marker... others) {
        Require.nonNullValue(base);
        Set<String> names = flattenToNames(base);
        // A null array is treated as no others; a null element inside it reaches collect and
        // throws NullPointerException.
        if (others != null) {
            for (Marker m : others) {
                names.addAll(flattenToNames(m));
            }
        }
        return M.getMarker(names.toArray(new String[0]));
    }

    /**
     * Detached version of {@link #of(Marker, String...)}.
     *
     * @param base      base marker to extend (names preserved)
     * @param moreNames names to add
     * @return detached composite marker
     */
    public static Marker detached(Marker base, String... moreNames) {
        Require.nonNullValue(base);
        Set<String> names = flattenToNames(base);
        if (moreNames != null && moreNames.length > 0) {
            names.addAll(Arrays.asList(moreNames));
        }
        // The Set overload validates and builds directly; nothing is cached.
        return M.getDetachedMarker(names);
    }

    /**
     * Detached version of {@link #of(Marker, Marker...)}.
     *
     * @param base   base marker
     * @param others zero or more markers whose names will be unioned in
     * @return detached composite marker
     */
    public static Marker detached(Marker base, Marker... others) {
        Require.nonNullValue(base);
        Set<String> names = flattenToNames(base);
        if (others != null) {
            for (Marker m : others) {
                names.addAll(flattenToNames(m));
            }
        }
        return M.getDetachedMarker(names);
    }

    /**
     * Get the immutable set of distinct names that this marker represents (flattened).
     */
    public static Set<String> namesOf(Marker marker) {
        Require.nonNullValue(marker);
        // Set.copyOf gives an unmodifiable set without the TreeSet's sorted iteration order.
        return Set.copyOf(flattenToNames(marker));
    }

    // -----------------------------------------------------------------------------------------
    // Internal utils
    // -----------------------------------------------------------------------------------------

    /**
     * Flatten all names reachable from the given markers (including nested references).
     */
    private static Set<String> flattenToNames(Marker... markers) {
        Set<String> names = new TreeSet<>();
        // A null array yields an empty set that is still mutable.
        if (markers == null) return names;
        for (Marker marker : markers) {
            collect(marker, names);
        }
        return names;
    }

    private static void collect(Marker marker, Set<String> out) {
        // Recursing only when the name is new stops cycles between markers that reference each
        // other. A later marker whose name was already seen is skipped along with its references,
        // so a composite named "auth" found after the plain "auth" marker adds nothing.
        if (out.add(marker.getName())) {
            // Only iterate once we know it's a new node
            Iterator<Marker> it = marker.iterator();
            while (it.hasNext()) {
                collect(it.next(), out);
            }
        }
    }
}
