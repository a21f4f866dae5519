/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.world.level.block;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.properties.Property;

/** A few plain blocks; FENCE's states are (north, east) = (false, false), (false, true), (true, false), (true, true). */
public class Blocks {
    public static final Block f_50016_ = new Block(false);
    public static final Block AIR = f_50016_;
    public static final Block STONE = new Block(true);
    public static final Block DIRT = new Block(true);
    public static final Block GRASS_BLOCK = new Block(true);
    public static final Block GLASS = new Block(false);
    public static final Block STAINED_GLASS = new Block(false);
    public static final Block FENCE = new Block(false, new Property<>("north", false, true), new Property<>("east", false, true));

    static {
        ItemBlockRenderTypes.TYPE_BY_BLOCK.put(GLASS, RenderType.m_110463_());
        ItemBlockRenderTypes.TYPE_BY_BLOCK.put(STAINED_GLASS, RenderType.m_110466_());
    }
}
