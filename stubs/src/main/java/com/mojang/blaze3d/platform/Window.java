/* Stand-in for Blaze3D (Minecraft 1.20.1) (not the game's code): only the members Weltenor uses. */
package com.mojang.blaze3d.platform;

import java.util.Optional;
import javax.annotation.Nullable;

public final class Window {
    @Nullable
    private final Monitor monitor;
    private Optional<VideoMode> preferredFullscreenVideoMode = Optional.empty();
    private final int width;
    private final int height;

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
