/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.entity.Entity;

import com.mojang.blaze3d.platform.Window;

public class Minecraft {
    private static Minecraft instance;

    public Font f_91062_;
    public MouseHandler f_91067_;
    public Options f_91066_;
    public GameRenderer f_91063_;
    public ParticleEngine f_91061_;
    public Entity f_91076_;
    public Entity cameraEntity;
    public Screen screen;
    private Window window;
    private BlockRenderDispatcher blockRenderer;

    public static Minecraft m_91087_() {
        return instance;
    }

    public Window m_91268_() {
        return window;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public Entity m_91288_() {
        return cameraEntity;
    }

    public boolean m_91314_(Entity entity) {
        return entity.glowing;
    }

    public void m_91152_(Screen screen) {
        this.screen = screen;
    }
}
