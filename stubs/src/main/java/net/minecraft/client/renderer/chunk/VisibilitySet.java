/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.renderer.chunk;

import java.util.BitSet;

import net.minecraft.core.Direction;

public class VisibilitySet {
    private static final int FACINGS = Direction.values().length;
    private final BitSet data = new BitSet(FACINGS * FACINGS);

    public void m_112986_(Direction from, Direction to, boolean canSee) {
        data.set(from.ordinal() + to.ordinal() * FACINGS, canSee);
        data.set(to.ordinal() + from.ordinal() * FACINGS, canSee);
    }

    public void m_112992_(boolean canSee) {
        data.set(0, FACINGS * FACINGS, canSee);
    }
}
