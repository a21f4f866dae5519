/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;

public class ItemBlockRenderTypes {
    public static final Map<Block, RenderType> TYPE_BY_BLOCK = new HashMap<>();
    private static boolean renderCutout;

    public static ChunkRenderTypeSet getRenderLayers(BlockState state) {
        // Ignores the fancy flag that Minecraft uses to choose leaves' layer.
        return ChunkRenderTypeSet.of(TYPE_BY_BLOCK.getOrDefault(state.m_60734_(), RenderType.m_110451_()));
    }

    public static void setFancy(boolean fancy) {
        renderCutout = fancy;
    }

    public static boolean isFancy() {
        return renderCutout;
    }
}
