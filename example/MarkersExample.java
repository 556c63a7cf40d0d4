/*
 * Runs the marker API step by step and prints each result to standard out. It covers cached
 * lookups by name set, extending a base marker, a detached marker that the cache does not hold,
 * and a rejected null base.
 */
import com.zenviza.logging.HelixMarkerFactory;
import com.zenviza.logging.HelixMarkers;

import org.slf4j.Marker;

/** Shows the library's public API and prints what each call returns. */
public class MarkersExample {

    public static void main(String[] args) {
        HelixMarkerFactory factory = HelixMarkerFactory.getInstance();

        Marker first = factory.getMarker("security", "auth");
        Marker second = factory.getMarker("auth", "security");
        System.out.println("getMarker(security, auth) = " + first);
        // Names form a set, so the reversed order should map to the same cache entry and print
        // true.
        System.out.println("same instance for (auth, security): " + (first == second));

        Marker secureAuth = HelixMarkers.of(HelixMarkers.SECURITY, "auth");
        System.out.println("of(SECURITY, auth) = " + secureAuth + ", cached one: " + (secureAuth == first));

        Marker auditPii = HelixMarkers.of("audit", "pii");
        Marker extended = HelixMarkers.of(secureAuth, HelixMarkers.MFA, auditPii);
        System.out.println("of(" + secureAuth + ", MFA, " + auditPii + ") = " + extended);
        System.out.println("namesOf = " + HelixMarkers.namesOf(extended));

        Marker scratch = HelixMarkers.detached("temp_run", "scratch");
        System.out.println("detached(temp_run, scratch) = " + scratch
                + ", exists: " + factory.exists("temp_run", "scratch"));

        try {
            // The cast selects the overload that takes a base marker, so the null reaches its
            // check and becomes an IllegalArgumentException.
            HelixMarkers.of((Marker) null, "auth");
        } catch (IllegalArgumentException e) {
            System.out.println("of(null, auth) rejected: " + e.getMessage());
        }
    }
}
