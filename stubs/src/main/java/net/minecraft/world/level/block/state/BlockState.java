/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block m_60734_() {
        return owner;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        // A missing property gives null here, unlike the game, which throws.
        return (T) values.get(property);
    }

    public boolean m_60804_(BlockAndTintGetter level, BlockPos pos) {
        return owner.opaque;
    }

    /** getRenderShape: air is invisible, every other stand-in block is a model. */
    public RenderShape m_60799_() {
        return owner == Blocks.AIR ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    /** hasBlockEntity: no stand-in block has one. */
    public boolean m_155947_() {
        return false;
    }

    /** getSeed: Mth.getSeed(pos). */
    public long m_60726_(BlockPos pos) {
        long seed = (long) (pos.m_123341_() * 3129871) ^ pos.m_123343_() * 116129781L ^ pos.m_123342_();
        return (seed * seed * 42317861L + seed * 11L) >> 16;
    }
}
