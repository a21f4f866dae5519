package io.weltenor.mixin.client;

import io.weltenor.client.AdaptiveRenderController;
import io.weltenor.client.WorldEntryController;
import io.weltenor.client.metrics.WeltenorMetrics;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds each frame's time, measured from the previous frame's start, into frame pressure and the
 * frame statistics, and advances the world entry ramp for frames that render the level.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    /** 0 until the first frame, whose time is then unknown and passed on as 0. */
    @Unique
    private long weltenor$lastFrameNanos;

    @Inject(method = "render", at = @At("HEAD"))
    private void weltenor$recordFrame(float partialTick, long nanoTime, boolean renderLevel, CallbackInfo callbackInfo) {
        // For example, a previous frame at 1_000_000_000 ns and this one at 1_016_666_667 ns give
        // 16_666_667 ns, about 60 frames a second.
        long frameNs = weltenor$lastFrameNanos == 0L ? 0L : nanoTime - weltenor$lastFrameNanos;
        weltenor$lastFrameNanos = nanoTime;
        // Every frame's time is recorded, including frames that do not render the level; only
        // frames that do render it advance the entry ramp.
        AdaptiveRenderController.recordFrame(frameNs, renderLevel, Minecraft.m_91087_().f_91066_.m_232035_().m_231551_());
        WeltenorMetrics.recordFrame(frameNs);
        if (renderLevel) WorldEntryController.recordRenderedFrame();
    }
}
