/* Stand-in for Blaze3D (Minecraft 1.20.1) (not the game's code): only the members Weltenor uses. */
package com.mojang.blaze3d.platform;

import java.util.List;

public final class Monitor {
    private final List<VideoMode> videoModes;

    public Monitor(List<VideoMode> videoModes) {
        this.videoModes = videoModes;
    }

    public int m_84946_(VideoMode mode) {
        return videoModes.indexOf(mode);
    }

    public VideoMode m_84944_(int index) {
        return videoModes.get(index);
    }

    public int m_84953_() {
        return videoModes.size();
    }
}
