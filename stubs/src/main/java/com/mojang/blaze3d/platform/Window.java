/* Stand-in for Blaze3D (Minecraft 1.20.1) (not the game's code): only the members Weltenor uses. */
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

import java.util.Optional;
import javax.annotation.Nullable;

public final class Window {
    @Nullable
    private final Monitor monitor;
    private Optional<VideoMode> preferredFullscreenVideoMode = Optional.empty();
    private final int width;
    private final int height;

    private long handle;

    /** The stand-in's window: hidden, with a compatibility-profile GL context made current on this thread. */
    public static Window open(int width, int height) {
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start (is there a display? run under xvfb-run)");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        Window window = new Window(width, height, null);
        window.handle = GLFW.glfwCreateWindow(width, height, "Minecraft 1.20.1 (stand-in)", 0L, 0L);
        GLFW.glfwMakeContextCurrent(window.handle);
        GL.createCapabilities();
        return window;
    }

    /** updateDisplay. */
    public void m_85435_() {
        // Does not replay RenderSystem's queue, unlike Blaze3D's display update, which does.
        GLFW.glfwSwapBuffers(handle);
        GLFW.glfwPollEvents();
    }

    public Window(int width, int height, @Nullable Monitor monitor) {
        this.width = width;
        this.height = height;
        this.monitor = monitor;
    }

    @Nullable
    public Monitor m_85450_() {
        return monitor;
    }

    public Optional<VideoMode> m_85436_() {
        return preferredFullscreenVideoMode;
    }

    public void m_85405_(Optional<VideoMode> mode) {
        preferredFullscreenVideoMode = mode;
    }

    /** Vanilla applies the preferred mode only in fullscreen; the stand-in window is always windowed. */
    public void m_85437_() {
    }

    public int m_85441_() {
        return width;
    }

    public int m_85442_() {
        return height;
    }
}
