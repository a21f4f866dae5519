/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.server.level;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class ServerChunkCache {
    public final List<Object> chunks = new ArrayList<>();
    public List<Object> lastTicking;

    /**
     * hasTimeLeft goes unused here; the game hands it to chunkMap.tick.
     */
    public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
        if (tickChunks) {
            tickChunks();
        }
    }

    private void tickChunks() {
        List<Object> ticking = Lists.newArrayListWithCapacity(chunks.size());
        for (Object chunk : chunks) {
            ticking.add(chunk);
        }
        lastTicking = ticking;
    }
}
