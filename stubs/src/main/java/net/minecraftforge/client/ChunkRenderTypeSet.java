/* Stand-in for Forge 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraftforge.client;

import java.util.Iterator;
import java.util.List;

import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private final List<RenderType> types;

    private ChunkRenderTypeSet(List<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet of(RenderType... types) {
        // Keeps duplicates and argument order, unlike Forge's BitSet-backed set, which does
        // neither.
        return new ChunkRenderTypeSet(List.of(types));
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
