/*
 * Exposes two private methods and one private counter of the render chunk, so Weltenor code can
 * start a buffer layer, update block entities and read the compilation cancel count.
 */
package io.weltenor.mixin.client;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkRenderDispatcher.RenderChunk.class)
public interface RenderChunkAccess {
  @Invoker("beginLayer")
  void weltenor$beginLayer(BufferBuilder builder);

  @Invoker("updateGlobalBlockEntities")
  void weltenor$updateGlobalBlockEntities(Collection<BlockEntity> entities);

  /**
   * Returns the chunk's own AtomicInteger, so changes made through it are seen by the chunk
   * itself.
   */
  @Accessor("initialCompilationCancelCount")
  AtomicInteger weltenor$initialCompilationCancelCount();
}
