/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.renderer.chunk;

import net.minecraft.world.level.Level;

public class RenderRegionCache {
    /** The stand-in region reads the level itself rather than copying its chunks. */
    public RenderChunkRegion createRegion(Level level) {
        // Never null here; Minecraft returns null when all chunks are empty.
        return new RenderChunkRegion(level);
    }
}
