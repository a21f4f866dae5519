/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft;

public class Util {
    public static long m_137550_() {
        // Uses the wall clock, where vanilla derives this from System.nanoTime.
        return System.currentTimeMillis();
    }
}
