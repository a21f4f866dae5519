/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera m_109153_() {
        return mainCamera;
    }

    /** One frame; the level is drawn only when renderLevel is set. */
    public void render(float partialTick, long nanoTime, boolean renderLevel) {
        if (renderLevel && minecraft.level != null) {
            // Fixed projection, unlike the game's, which follows the fov option.
            minecraft.levelRenderer.renderLevel(new PoseStack(), mainCamera, new Matrix4f().perspective(1.2F, 16.0F / 9.0F, 0.05F, 512.0F));
        }
    }
}
