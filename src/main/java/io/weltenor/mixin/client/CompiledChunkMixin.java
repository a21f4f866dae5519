/*
 * Accessor mixin that makes CompiledChunk implement CompiledChunkAccess. It reads the set of
 * render types that have blocks and the renderable block entity list, writes the visibility set,
 * and both reads and writes the transparency sort state. Each method maps to the named field. The
 * two transparencyState accessors share one field name, and Mixin tells the getter from the setter
 * by their signatures.
 */
package io.weltenor.mixin.client;

import com.mojang.blaze3d.vertex.BufferBuilder;

import io.weltenor.client.render.CompiledChunkAccess;

import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.chunk.VisibilitySet;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkRenderDispatcher.CompiledChunk.class)
public interface CompiledChunkMixin extends CompiledChunkAccess
{
    @Override
    @Accessor("hasBlocks")
    Set<RenderType> weltenor$hasBlocks();

    @Override
    @Accessor("renderableBlockEntities")
    List<BlockEntity> weltenor$renderableBlockEntities();

    @Override
    @Accessor("visibilitySet")
    void weltenor$setVisibilitySet(final VisibilitySet visibilitySet);

    @Override
    @Accessor("transparencyState")
    BufferBuilder.SortState weltenor$transparencyState();

    @Override
    @Accessor("transparencyState")
    void weltenor$setTransparencyState(final BufferBuilder.SortState transparencyState);
}
