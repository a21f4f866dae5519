package io.weltenor.mixin.client;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes what the rebuild task needs to publish a section itself: the dispatcher that owns the
 * render chunk (its outer instance) and the chunk's compiled-chunk reference.
 */
@Mixin(ChunkRenderDispatcher.RenderChunk.class)
public interface RenderChunkTaskAccess {
  /**
   * this$0 is the field the Java compiler gives an inner class for its enclosing instance.
   */
  @Accessor("this$0")
  ChunkRenderDispatcher weltenor$dispatcher();

  /**
   * The rebuild task sets this reference on the render thread once its uploads are done.
   */
  @Accessor("compiled")
  AtomicReference<ChunkRenderDispatcher.CompiledChunk> weltenor$compiled();
}
