/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.renderer;

import com.google.common.collect.Maps;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.Map;

/** One buffer builder per chunk layer, lent to one compile task at a time. */
public class ChunkBufferBuilderPack {
    /**
     * Every layer starts at 2048, not at its render type's own buffer size.
     */
    private final Map<RenderType, BufferBuilder> builders = Maps.toMap(RenderType.m_110506_(), type -> new BufferBuilder(2048));

    /** builder. */
    public BufferBuilder m_108839_(RenderType renderType) {
        return builders.get(renderType);
    }
}
