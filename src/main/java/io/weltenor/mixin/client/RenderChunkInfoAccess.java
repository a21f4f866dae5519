package io.weltenor.mixin.client;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Targets the nested class by name string because it is not accessible from here.
 */
@Mixin(targets = "net.minecraft.client.renderer.LevelRenderer$RenderChunkInfo")
public interface RenderChunkInfoAccess {
  @Accessor("chunk")
  ChunkRenderDispatcher.RenderChunk weltenor$chunk();
}
