/*
 * Checks that canonicalizing two equal but separate strings yields one shared instance, and that
 * the shared instance canonicalizes to itself.
 */
package io.weltenor.client;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/** Equal strings give one instance. */
class WeakStringCanonicalizerTest {
    @Test
    void equalStringsGiveOneInstance() {
        // new String forces two objects, so the sameness asserted below can only come from the
        // canonicalizer.
        String first = new String("weltenor:canonical");
        String second = new String("weltenor:canonical");
        assertNotSame(first, second);
        String canonical = WeakStringCanonicalizer.canonicalize(first);
        assertSame(canonical, WeakStringCanonicalizer.canonicalize(second));
        assertSame(canonical, WeakStringCanonicalizer.canonicalize(canonical));
    }
}
