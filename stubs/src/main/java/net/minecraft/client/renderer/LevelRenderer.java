/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class LevelRenderer {
    private final Minecraft f_109461_;
    @Nullable
    private ClientLevel f_109465_;
    /** renderChunksInFrustum. */
    private final ObjectArrayList<RenderChunkInfo> f_194297_ = new ObjectArrayList<>();
    /** ticks. */
    private int f_109477_;
    private final Frustum cullingFrustum = new Frustum();

    public LevelRenderer(Minecraft minecraft) {
        this.f_109461_ = minecraft;
    }

    public void setLevel(@Nullable ClientLevel level) {
        this.f_109465_ = level;
        if (level != null) {
            allChanged();
        } else {
            releaseChunks();
        }
    }

    /** Drops every render chunk and makes a fresh, dirty one for each section of the level. */
    public void allChanged() {
        if (f_109465_ != null) {
            ChunkRenderDispatcher dispatcher = f_109461_.chunkRenderDispatcher;
            dispatcher.setLevel(f_109465_);
            releaseChunks();
            for (int x = 0; x < f_109465_.sectionsX; x++) {
                for (int y = 0; y < f_109465_.sectionsY; y++) {
                    for (int z = 0; z < f_109465_.sectionsZ; z++) {
                        f_194297_.add(new RenderChunkInfo(dispatcher.new RenderChunk(x << 4, y << 4, z << 4)));
                    }
                }
            }
        }
    }

    private void releaseChunks() {
        f_109461_.chunkRenderDispatcher.blockUntilClear();
        f_194297_.forEach(info -> info.chunk.releaseBuffers());
        f_194297_.clear();
    }

    /** compileChunks, then the block layers: chunks dirtied by the player build at once, the others on workers. */
    public void renderLevel(PoseStack poseStack, Camera camera, Matrix4f projectionMatrix) {
        ChunkRenderDispatcher dispatcher = f_109461_.chunkRenderDispatcher;
        Vec3 position = camera.m_90583_();
        dispatcher.setCamera(position);
        RenderRegionCache regionCache = new RenderRegionCache();
        // Visits every section's chunk; Minecraft visits only those found in the view frustum.
        for (RenderChunkInfo info : f_194297_) {
            // Player-dirtied chunks always build at once here; in Minecraft that depends on the
            // prioritize-chunk-updates option, which by default sends every chunk to the workers.
            if (info.chunk.isDirtyFromPlayer()) {
                dispatcher.m_200431_(info.chunk, regionCache);
                info.chunk.setNotDirty();
            }
        }
        dispatcher.m_194417_();
        for (RenderChunkInfo info : f_194297_) {
            if (info.chunk.m_112841_()) {
                info.chunk.rebuildChunkAsync(dispatcher, regionCache);
                info.chunk.setNotDirty();
            }
        }
        for (RenderType layer : RenderType.m_110506_()) {
            renderChunkLayer(layer, poseStack, position.f_82479_, position.f_82480_, position.f_82481_, projectionMatrix);
        }
    }

    public Frustum getFrustum() {
        return cullingFrustum;
    }

    public void tick() {
        ++f_109477_;
    }

    public void renderChunkLayer(RenderType renderType, PoseStack poseStack, double cameraX, double cameraY, double cameraZ,
                                 Matrix4f projectionMatrix) {
        RenderSystem.assertOnRenderThread();
        renderType.m_110185_();
        ShaderInstance shader = RenderSystem.getShader();
        Uniform chunkOffset = shader == null ? null : shader.f_173320_;
        // Draws chunks in list order for every layer; Minecraft walks the list backwards for the
        // translucent layer and sets the shader's matrix and fog uniforms before the loop.
        for (RenderChunkInfo info : f_194297_) {
            ChunkRenderDispatcher.RenderChunk chunk = info.chunk;
            if (!chunk.getCompiledChunk().isEmpty(renderType)) {
                VertexBuffer buffer = chunk.getBuffer(renderType);
                BlockPos origin = chunk.m_112839_();
                if (chunkOffset != null) {
                    chunkOffset.m_5889_((float) (origin.m_123341_() - cameraX), (float) (origin.m_123342_() - cameraY),
                            (float) (origin.m_123343_() - cameraZ));
                    chunkOffset.m_85633_();
                }
                buffer.bind();
                buffer.draw();
            }
        }
        VertexBuffer.m_85931_();
        renderType.m_110188_();
    }

    public void setBlockDirty(BlockPos pos, boolean playerChanged) {
        setSectionsDirty(pos, playerChanged);
    }

    public void setBlockDirty(BlockPos pos, BlockState oldState, BlockState newState) {
        // Both states are ignored and the sections are always dirtied; Minecraft dirties them only
        // when the model manager says the change needs a re-render.
        setSectionsDirty(pos, false);
    }

    /** Marks the render chunks of the sections around the block dirty. */
    private void setSectionsDirty(BlockPos pos, boolean playerChanged) {
        for (RenderChunkInfo info : f_194297_) {
            BlockPos origin = info.chunk.m_112839_();
            if (near(origin.m_123341_(), pos.m_123341_()) && near(origin.m_123342_(), pos.m_123342_())
                    && near(origin.m_123343_(), pos.m_123343_())) {
                info.chunk.setDirty(playerChanged);
            }
        }
    }

    private static boolean near(int sectionOrigin, int block) {
        return sectionOrigin <= block + 1 && block - 1 <= sectionOrigin + 15;
    }

    /** getLightColor: the stand-in has no light engine, so everything gets full sky and block light. */
    public static int m_109537_(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        return 15 << 20 | 15 << 4;
    }

    public void addParticle(ParticleOptions options, boolean force, double x, double y, double z, double velocityX,
                            double velocityY, double velocityZ) {
        // No crash report wraps a failing particle here, unlike Minecraft.
        m_109804_(options, force, false, x, y, z, velocityX, velocityY, velocityZ);
    }

    /** addParticleInternal. */
    @Nullable
    private Particle m_109804_(ParticleOptions options, boolean force, boolean reduced, double x, double y, double z,
                               double velocityX, double velocityY, double velocityZ) {
        Camera camera = f_109461_.f_91063_.m_109153_();
        ParticleStatus status = m_109767_(reduced);
        if (force) {
            return f_109461_.f_91061_.m_107370_(options, x, y, z, velocityX, velocityY, velocityZ);
        }
        if (camera.m_90583_().m_82531_(x, y, z) > 1024.0D) {
            return null;
        }
        return status == ParticleStatus.MINIMAL ? null : f_109461_.f_91061_.m_107370_(options, x, y, z, velocityX, velocityY, velocityZ);
    }

    /** calculateParticleLevel. */
    private ParticleStatus m_109767_(boolean reduced) {
        ParticleStatus status = f_109461_.f_91066_.m_231929_().m_231551_();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        if (reduced && status == ParticleStatus.MINIMAL && random.nextInt(10) == 0) {
            status = ParticleStatus.DECREASED;
        }
        if (status == ParticleStatus.DECREASED && random.nextInt(3) == 0) {
            status = ParticleStatus.MINIMAL;
        }
        return status;
    }

    public static class RenderChunkInfo {
        final ChunkRenderDispatcher.RenderChunk chunk;

        public RenderChunkInfo(ChunkRenderDispatcher.RenderChunk chunk) {
            this.chunk = chunk;
        }
    }
}
