/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;

    public final Font f_91062_ = new Font();
    public final MouseHandler f_91067_ = new MouseHandler();
    public final Options f_91066_ = new Options();
    public final GameRenderer f_91063_;
    public final ParticleEngine f_91061_ = new ParticleEngine();
    public final ModelManager modelManager = new ModelManager();
    public final LevelRenderer levelRenderer;
    public final ChunkRenderDispatcher chunkRenderDispatcher;
    public Entity f_91076_;
    public Entity cameraEntity;
    public ClientLevel level;
    public Screen screen;
    /** The open screen's last frame, in GUI coordinates (the stand-in draws the GUI into an image, not through GL). */
    public BufferedImage screenImage;
    private final ExecutorService workers = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "Worker");
        thread.setDaemon(true);
        return thread;
    });
    private final Window window;
    private long lastFrameNs;
    private final BlockRenderDispatcher blockRenderer;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();

    /** Opens the hidden window with its GL context on this thread, which becomes the render thread. */
    public Minecraft(int width, int height) {
        instance = this;
        window = Window.open(width, height);
        RenderSystem.initRenderThread();
        f_91063_ = new GameRenderer(this);
        blockRenderer = new BlockRenderDispatcher(modelManager, new BlockColors());
        chunkRenderDispatcher = new ChunkRenderDispatcher(workers, 2);
        levelRenderer = new LevelRenderer(this);
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public Window m_91268_() {
        return window;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    /** getBlockEntityRenderDispatcher. */
    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    public Entity m_91288_() {
        return cameraEntity;
    }

    public boolean m_91314_(Entity entity) {
        // Only the entity's own flag counts here; vanilla also outlines players for a spectator
        // holding the outline key.
        return entity.glowing;
    }

    public void m_91152_(Screen screen) {
        // Vanilla also calls removed() on the old screen and turns null into a title or death
        // screen; this stub does neither.
        this.screen = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85441_(), window.m_85442_());
        }
    }

    /** Reloads the resources, which bakes the block models, and waits for it. */
    public void reloadResources() {
        modelManager.reload(new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> m_6769_(T value) {
                return CompletableFuture.completedFuture(value);
            }
        }, null, null, null, Runnable::run, Runnable::run).join();
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        levelRenderer.setLevel(level);
    }

    /** One frame: queued render calls, the game renderer, then the window's buffer swap. */
    public void runTick(boolean renderLevel) {
        RenderSystem.replayQueue();
        // Ticked once per frame here, not at vanilla's 20 ticks a second.
        levelRenderer.tick();
        // The partial tick is fixed at 1.0 here, where vanilla passes its timer's value.
        f_91063_.render(1.0F, System.nanoTime(), renderLevel && level != null);
        if (screen != null) {
            screenImage = new BufferedImage(screen.f_96543_, screen.f_96544_, BufferedImage.TYPE_INT_RGB);
            screen.m_88315_(new GuiGraphics(screenImage), 0, 0, 1.0F);
        }
        window.m_85435_();
        // As vanilla, a frame-rate limit under 260 waits out the rest of the frame.
        int limit = f_91066_.m_232035_().m_231551_();
        if (limit < 260) {
            LockSupport.parkNanos(lastFrameNs + 1_000_000_000L / limit - System.nanoTime());
        }
        lastFrameNs = System.nanoTime();
    }
}
