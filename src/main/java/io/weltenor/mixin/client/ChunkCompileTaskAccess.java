/*
 * Mixin accessor interface for a chunk compile task. It exposes the task's cancellation flag (the
 * AtomicBoolean object itself, so setting it affects the task), its squared distance at creation
 * and its high-priority flag. It also provides an invoker for the task's model-data lookup by
 * block position.
 */
package io.weltenor.mixin.client;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraftforge.client.model.data.ModelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(targets = "net.minecraft.client.renderer.chunk.ChunkRenderDispatcher$RenderChunk$ChunkCompileTask")
public interface ChunkCompileTaskAccess
{
    @Accessor("isCancelled") AtomicBoolean weltenor$cancellationFlag();
    @Accessor("distAtCreation") double weltenor$distanceAtCreationSquared();
    @Accessor("isHighPriority") boolean weltenor$isHighPriority();
    @Invoker(value = "getModelData", remap = false) ModelData weltenor$getModelData(BlockPos blockPos);
}
