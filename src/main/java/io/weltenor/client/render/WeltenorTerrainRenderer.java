package io.weltenor.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import io.weltenor.client.metrics.EngineMetrics;
import io.weltenor.client.terrain.RegionalTerrainRuntime;
import io.weltenor.client.terrain.TerrainLayerIds;
import io.weltenor.mixin.client.RenderChunkInfoAccess;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;

/**
 * Draws a whole regional terrain layer from the runtime's GPU pages: the owned slot of every
 * section in the frustum list is gathered into one command list and submitted once.
 */
public final class WeltenorTerrainRenderer {
    private WeltenorTerrainRenderer() {
    }

    /**
     * Only regional layers are taken, and only while the runtime can draw them; every other layer
     * keeps the vanilla per-chunk path.
     */
    public static boolean enabled(RenderType renderType, RegionalTerrainRuntime runtime) {
        return TerrainLayerIds.regional(renderType) && runtime.available();
    }

    /**
     * Every section in the list contributes at most one slot's commands, and all commands go to
     * the GPU in a single submission after the loop. Sections with no owned slot draw nothing
     * here.
     */
    public static void renderLayer(LevelRenderer levelRenderer, Minecraft minecraft, ObjectArrayList<?> renderChunks,
                                   RenderType renderType, PoseStack poseStack, double cameraX, double cameraY,
                                   double cameraZ, Matrix4f projectionMatrix, int ticks, Camera camera,
                                   Frustum frustum) {
        // The timing covers both gathering and submission, and is reported together with the
        // section, command and page counts.
        long start = System.nanoTime();
        RegionalTerrainRuntime runtime = RegionalTerrainRuntime.instance();
        int layer = TerrainLayerIds.id(renderType);
        int meshEpoch = runtime.meshEpoch();
        // As on the per-chunk path, chunks are stamped visible during the solid pass only.
        boolean markVisible = renderType == RenderType.m_110451_();
        int accepted = 0;
        runtime.beginTerrainCommands();
        for (Object info : renderChunks) {
            ChunkRenderDispatcher.RenderChunk chunk = ((RenderChunkInfoAccess) info).weltenor$chunk();
            RenderChunkGenerationAccess generation = (RenderChunkGenerationAccess) chunk;
            // The stamp is applied before the slot check, so a section that is skipped for lack of
            // a slot is still marked visible.
            if (markVisible) {
                generation.weltenor$markVisibleFrame(runtime.visibilityFrame());
            }
            long sectionKey = generation.weltenor$sectionKey();
            // The slot is cached per mesh epoch, so the runtime lookup runs once per section per
            // epoch. A negative cached value sends the lookup to the runtime, and the result,
            // owned or not, is stored against the current epoch.
            int slot = generation.weltenor$cachedMeshSlot(meshEpoch);
            if (slot < 0) {
                slot = runtime.ownedSectionSlot(sectionKey);
                generation.weltenor$cacheMeshSlot(meshEpoch, slot);
            }
            if (slot < 0) {
                // Vanilla has geometry for this layer that the runtime does not own yet.
                if (!chunk.m_112835_().m_112758_(renderType)) {
                    generation.weltenor$requestRegionalRecovery();
                }
                continue;
            }
            // accepted counts the sections that added at least one command, while
            // terrainCommandCount below counts every command.
            if (runtime.appendTerrainCommandsAtSlot(slot, sectionKey, layer) > 0) {
                accepted++;
            }
        }
        int commands = runtime.terrainCommandCount();
        // When no section contributed, the render type's calls around submission do not run and
        // nothing is submitted.
        if (commands > 0) {
            renderType.m_110185_();
            ShaderInstance shader = RenderSystem.getShader();
            // With no shader bound, null is passed in place of the shader's field.
            runtime.submitTerrainCommands(shader == null ? null : shader.f_173320_, cameraX, cameraY, cameraZ);
            renderType.m_110188_();
        }
        EngineMetrics.terrainSubmission(renderChunks.size(), accepted, commands,
                runtime.terrainCommandPageCount(), System.nanoTime() - start);
    }
}
