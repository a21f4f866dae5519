/*
 * Declares accessors on a compiled section result: the render types that hold blocks, the block
 * entities to render, a setter for the visibility set, and get and set access to the translucent
 * sort state.
 */
package io.weltenor.client.render;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.chunk.VisibilitySet;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Narrow hot-path view of vanilla's compiled-section result, including its translucent
 * sort state.
 */
public interface CompiledChunkAccess {
    Set<RenderType> weltenor$hasBlocks();

    List<BlockEntity> weltenor$renderableBlockEntities();

    void weltenor$setVisibilitySet(VisibilitySet visibilitySet);

    BufferBuilder.SortState weltenor$transparencyState();

    void weltenor$setTransparencyState(BufferBuilder.SortState sortState);
}
