/*
 * Lets the Weltenor regional terrain runtime take over or patch chunk-layer drawing, and also
 * tracks world entry, records block changes and limits particle spawning. At the head of
 * renderChunkLayer the mixin stores the layer, camera and regional flag in per-instance fields. It
 * then either hands the whole layer to WeltenorTerrainRenderer and cancels, or lets the original
 * loop run. The redirects inside that loop read and update the same fields chunk by chunk, so they
 * depend on the head hook having run first for the same layer. Renderer rebuilds clear the
 * scheduler, dirty registry and runtime, while the block-dirty hooks feed positions and opacity
 * into them.
 */
package io.weltenor.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import io.weltenor.client.AdaptiveRenderController;
import io.weltenor.client.WorldEntryController;
import io.weltenor.client.render.RenderChunkGenerationAccess;
import io.weltenor.client.render.WeltenorTerrainRenderer;
import io.weltenor.client.scheduler.DirtySectionRegistry;
import io.weltenor.client.scheduler.RuntimeSectionScheduler;
import io.weltenor.client.terrain.RegionalTerrainRuntime;
import io.weltenor.client.terrain.TerrainLayerIds;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {
    @Shadow
    public abstract Frustum getFrustum();

    @Shadow
    @Final
    private Minecraft f_109461_;

    @Shadow
    @Nullable
    private ClientLevel f_109465_;

    /**
     * Handed unchanged to WeltenorTerrainRenderer.renderLayer when the layer is replaced.
     */
    @Shadow
    @Final
    private ObjectArrayList<?> f_194297_;

    @Shadow
    private int f_109477_;

    /**
     * Mixin binds this stub to the target class's m_109767_, so the AssertionError body never
     * runs.
     */
    @Shadow
    private net.minecraft.client.ParticleStatus m_109767_(boolean reduced) {
        throw new AssertionError();
    }

    /**
     * Layer of the renderChunkLayer call in progress, compared by identity with
     * RenderType.m_110451_() and m_110466_() in the redirects below.
     */
    @Unique
    private RenderType weltenor$currentTerrainLayer;

    /**
     * Section key of the chunk now being drawn, read through RenderChunkGenerationAccess; it is 0
     * whenever the layer is not regional.
     */
    @Unique
    private long weltenor$currentTerrainSection;

    /**
     * Regional mesh slot for the current chunk, or -1 when no slot owns it. A non-negative value
     * with the regional flag set sends bind and draw through drawSectionAtSlot instead of the
     * vertex buffer.
     */
    @Unique
    private int weltenor$currentTerrainSlot = -1;

    @Unique
    private int weltenor$currentTerrainLayerId = -1;

    /**
     * True only when the layer id is regional and the runtime reported available at layer start;
     * it stays fixed for the whole layer.
     */
    @Unique
    private boolean weltenor$currentTerrainRegionalLayer;

    /**
     * Chunk passed to the latest m_112835_ redirect, so the later redirects of the same loop
     * iteration can reach its generation accessor.
     */
    @Unique
    private ChunkRenderDispatcher.RenderChunk weltenor$currentRenderChunk;

    /**
     * Camera position captured at layer start and forwarded to drawSectionAtSlot for each regional
     * draw.
     */
    @Unique
    private double weltenor$currentCameraX;

    @Unique
    private double weltenor$currentCameraY;

    @Unique
    private double weltenor$currentCameraZ;

    /**
     * After a full rebuild every slot, section key and chunk from before it is dropped, so none of
     * them can be reused against the new chunks.
     */
    @Inject(method = "allChanged", at = @At("RETURN"))
    private void weltenor$resetTerrainAfterRendererRebuild(CallbackInfo callbackInfo) {
        RuntimeSectionScheduler.instance().clear();
        DirtySectionRegistry.clear();
        RegionalTerrainRuntime.instance().clear();
        weltenor$currentTerrainLayer = null;
        weltenor$currentTerrainSection = 0L;
        weltenor$currentTerrainSlot = -1;
        weltenor$currentTerrainLayerId = -1;
        weltenor$currentTerrainRegionalLayer = false;
        weltenor$currentRenderChunk = null;
    }

    @Inject(method = "setLevel", at = @At("HEAD"))
    private void weltenor$beginWorldEntry(@Nullable ClientLevel level, CallbackInfo callbackInfo) {
        if (level == null) WorldEntryController.leaveWorld();
        else WorldEntryController.enterWorld();
    }

    /**
     * Runs at RETURN, after the new level is in place, and is skipped when the level is being
     * cleared.
     */
    @Inject(method = "setLevel", at = @At("RETURN"))
    private void weltenor$prewarmWorldEntry(@Nullable ClientLevel level, CallbackInfo callbackInfo) {
        if (level != null) RegionalTerrainRuntime.instance().prewarmWorldEntry();
    }

    @Inject(method = "renderChunkLayer", at = @At("HEAD"), cancellable = true)
    private void weltenor$beginTerrainLayer(
            RenderType renderType,
            PoseStack poseStack,
            double cameraX,
            double cameraY,
            double cameraZ,
            org.joml.Matrix4f projectionMatrix,
            CallbackInfo callbackInfo
    ) {
        // All per-chunk state is reset at the start of each layer, so values from the previous
        // layer never leak into this one.
        weltenor$currentTerrainLayer = renderType;
        weltenor$currentTerrainLayerId = TerrainLayerIds.id(renderType);
        weltenor$currentCameraX = cameraX;
        weltenor$currentCameraY = cameraY;
        weltenor$currentCameraZ = cameraZ;
        weltenor$currentTerrainSection = 0L;
        weltenor$currentTerrainSlot = -1;
        weltenor$currentRenderChunk = null;
        RegionalTerrainRuntime runtime = RegionalTerrainRuntime.instance();
        weltenor$currentTerrainRegionalLayer = TerrainLayerIds.regionalId(weltenor$currentTerrainLayerId)
                && runtime.available();
        // Clears any draw binding the runtime remembers before this layer binds anything.
        runtime.invalidateDrawBinding();
        runtime.beginRenderLayer(renderType);
        // When the Weltenor renderer handles the layer, cancelling skips the original loop, so
        // none of the redirects below run for this layer.
        if (WeltenorTerrainRenderer.enabled(renderType, runtime)) {
            WeltenorTerrainRenderer.renderLayer(
                    (LevelRenderer) (Object) this,
                    f_109461_,
                    f_194297_,
                    renderType,
                    poseStack,
                    cameraX,
                    cameraY,
                    cameraZ,
                    projectionMatrix,
                    f_109477_,
                    f_109461_.f_91063_.m_109153_(),
                    getFrustum()
            );
            callbackInfo.cancel();
        }
    }

    @Redirect(
            method = "renderChunkLayer",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/chunk/ChunkRenderDispatcher$RenderChunk;getCompiledChunk()Lnet/minecraft/client/renderer/chunk/ChunkRenderDispatcher$CompiledChunk;"
            )
    )
    private ChunkRenderDispatcher.CompiledChunk weltenor$captureTerrainSection(ChunkRenderDispatcher.RenderChunk renderChunk) {
        weltenor$currentRenderChunk = renderChunk;
        RenderChunkGenerationAccess generation = (RenderChunkGenerationAccess) renderChunk;
        RegionalTerrainRuntime runtime = RegionalTerrainRuntime.instance();
        // Stamps the visibility frame only during the m_110451_ pass, so each chunk is stamped
        // once rather than once per layer.
        if (weltenor$currentTerrainLayer == RenderType.m_110451_()) {
            generation.weltenor$markVisibleFrame(runtime.visibilityFrame());
        }
        // Non-regional layers keep no section or slot and simply pass the compiled chunk through.
        if (!weltenor$currentTerrainRegionalLayer) {
            weltenor$currentTerrainSection = 0L;
            weltenor$currentTerrainSlot = -1;
            return renderChunk.m_112835_();
        }
        weltenor$currentTerrainSection = generation.weltenor$sectionKey();
        int meshEpoch = runtime.meshEpoch();
        // The slot is cached on the chunk per mesh epoch. For example, with epoch 7, a cache miss
        // returns -1 and the runtime returns 12, so (7, 12) is cached and 12 is used. A runtime
        // answer of -1 is not cached, so the lookup repeats on the next frame.
        int meshSlot = generation.weltenor$cachedMeshSlot(meshEpoch);
        if (meshSlot < 0) {
            meshSlot = runtime.ownedSectionSlot(weltenor$currentTerrainSection);
            if (meshSlot >= 0) {
                generation.weltenor$cacheMeshSlot(meshEpoch, meshSlot);
            }
        }
        weltenor$currentTerrainSlot = meshSlot;
        return renderChunk.m_112835_();
    }

    @Redirect(
            method = "renderChunkLayer",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/chunk/ChunkRenderDispatcher$CompiledChunk;isEmpty(Lnet/minecraft/client/renderer/RenderType;)Z"
            )
    )
    private boolean weltenor$regionalLayerEmpty(
            ChunkRenderDispatcher.CompiledChunk compiledChunk,
            RenderType renderType
    ) {
        RegionalTerrainRuntime runtime = RegionalTerrainRuntime.instance();
        // With a slot, the chunk counts as empty only if the runtime does not own this layer at
        // that slot and section.
        if (weltenor$currentTerrainRegionalLayer) {
            if (weltenor$currentTerrainSlot >= 0) {
                return !runtime.ownsLayerAtSlot(
                        weltenor$currentTerrainSlot,
                        weltenor$currentTerrainSection,
                        weltenor$currentTerrainLayerId
                );
            }
            // Without a slot, a regional layer always reports empty so nothing is drawn. If the
            // compiled chunk does hold geometry, recovery is requested so the chunk can gain a
            // slot.
            if (!compiledChunk.m_112758_(renderType) && weltenor$currentRenderChunk != null) {
                ((RenderChunkGenerationAccess) weltenor$currentRenderChunk).weltenor$requestRegionalRecovery();
            }
            return true;
        }
        // For m_110466_ the chunk's own buffer is skipped until it is ready, with recovery
        // requested when there is content to rebuild.
        if (renderType == RenderType.m_110466_() && weltenor$currentRenderChunk != null) {
            RenderChunkGenerationAccess generation =
                    (RenderChunkGenerationAccess) weltenor$currentRenderChunk;
            if (!generation.weltenor$translucentVboReady()) {
                if (!compiledChunk.m_112758_(renderType)) {
                    generation.weltenor$requestRegionalRecovery();
                }
                return true;
            }
        }
        return compiledChunk.m_112758_(renderType);
    }

    @Redirect(
            method = "renderChunkLayer",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/chunk/ChunkRenderDispatcher$RenderChunk;getBuffer(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexBuffer;"
            )
    )
    private VertexBuffer weltenor$skipRegionalBufferLookup(
            ChunkRenderDispatcher.RenderChunk renderChunk,
            RenderType renderType
    ) {
        // Returns m_112807_ unchanged; the bind and draw redirects below decide whether the buffer
        // is used.
        return renderChunk.m_112807_(renderType);
    }

    @Redirect(
            method = "renderChunkLayer",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/VertexBuffer;bind()V"
            )
    )
    private void weltenor$skipVanillaTerrainBind(VertexBuffer vertexBuffer) {
        RegionalTerrainRuntime runtime = RegionalTerrainRuntime.instance();
        // Regional chunks with a slot are drawn by the runtime, so the vertex buffer is never
        // bound for them.
        if (weltenor$currentTerrainRegionalLayer && weltenor$currentTerrainSlot >= 0) return;
        if (weltenor$currentTerrainLayer == RenderType.m_110466_()
                && weltenor$currentRenderChunk != null) {
            RenderChunkGenerationAccess generation =
                    (RenderChunkGenerationAccess) weltenor$currentRenderChunk;
            // An unready m_110466_ buffer is left unbound, matching the draw redirect, which also
            // skips it.
            if (!generation.weltenor$translucentVboReady()) return;
        }
        // Drops the runtime's remembered binding, because binding this buffer replaces whatever
        // the runtime had bound.
        runtime.invalidateDrawBinding();
        vertexBuffer.m_85921_();
    }

    @Redirect(
            method = "renderChunkLayer",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/VertexBuffer;draw()V"
            )
    )
    private void weltenor$drawRegionalTerrain(VertexBuffer vertexBuffer) {
        RegionalTerrainRuntime runtime = RegionalTerrainRuntime.instance();
        if (weltenor$currentTerrainRegionalLayer && weltenor$currentTerrainSlot >= 0) {
            ShaderInstance shader = RenderSystem.getShader();
            runtime.drawSectionAtSlot(
                    weltenor$currentTerrainSlot,
                    weltenor$currentTerrainSection,
                    weltenor$currentTerrainLayerId,
                    shader == null ? null : shader.f_173320_,
                    weltenor$currentCameraX,
                    weltenor$currentCameraY,
                    weltenor$currentCameraZ
            );
            return;
        }
        if (weltenor$currentTerrainLayer == RenderType.m_110466_()
                && weltenor$currentRenderChunk != null) {
            RenderChunkGenerationAccess generation =
                    (RenderChunkGenerationAccess) weltenor$currentRenderChunk;
            // Skips drawing an unready m_110466_ buffer and asks for recovery on every frame it
            // stays unready.
            if (!generation.weltenor$translucentVboReady()) {
                generation.weltenor$requestRegionalRecovery();
                return;
            }
        }
        vertexBuffer.m_166882_();
    }

    @Inject(method = "setBlockDirty(Lnet/minecraft/core/BlockPos;Z)V", at = @At("HEAD"))
    private void weltenor$recordDirtyMicroregion(BlockPos position, boolean playerChanged,
                                                CallbackInfo callbackInfo) {
        // The position is always marked dirty, while opacity is recorded only while a level is
        // set.
        DirtySectionRegistry.markBlock(position.m_123341_(), position.m_123342_(), position.m_123343_());
        ClientLevel clientLevel = f_109465_;
        if (clientLevel != null) {
            // Reads the state now in the level, since this overload receives no new state.
            BlockState state = clientLevel.m_8055_(position);
            RegionalTerrainRuntime.instance().recordOpacity(
                    position.m_123341_(), position.m_123342_(), position.m_123343_(),
                    state.m_60804_(clientLevel, position));
        }
    }

    @Inject(method = "setBlockDirty(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/state/BlockState;)V", at = @At("HEAD"))
    private void weltenor$recordModelDirtyMicroregion(BlockPos position, BlockState oldState,
                                                     BlockState newState, CallbackInfo callbackInfo) {
        DirtySectionRegistry.markBlock(position.m_123341_(), position.m_123342_(), position.m_123343_());
        ClientLevel clientLevel = f_109465_;
        if (clientLevel != null) {
            // Uses the supplied new state directly rather than reading it back from the level.
            RegionalTerrainRuntime.instance().recordOpacity(
                    position.m_123341_(), position.m_123342_(), position.m_123343_(),
                    newState.m_60804_(clientLevel, position));
        }
    }

    @Overwrite
    @Nullable
    private Particle m_109804_(
            ParticleOptions options,
            boolean force,
            boolean reduced,
            double x,
            double y,
            double z,
            double velocityX,
            double velocityY,
            double velocityZ
    ) {
        Camera camera = f_109461_.f_91063_.m_109153_();
        // The status is computed before the force check but is used only on the unforced path.
        net.minecraft.client.ParticleStatus status = m_109767_(reduced);
        // Forced particles skip both the distance limit and the status check.
        if (force) {
            return f_109461_.f_91061_.m_107370_(options, x, y, z, velocityX, velocityY, velocityZ);
        }
        // Particles farther than the adaptive limit from the camera are dropped before the status
        // check.
        if (camera.m_90583_().m_82531_(x, y, z) > AdaptiveRenderController.particleDistanceSquared()) {
            return null;
        }
        return status == net.minecraft.client.ParticleStatus.MINIMAL
                ? null
                : f_109461_.f_91061_.m_107370_(options, x, y, z, velocityX, velocityY, velocityZ);
    }
}
