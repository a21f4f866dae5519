/* Stand-in for Blaze3D (Minecraft 1.20.1) (not the game's code): only the members Weltenor uses. */
package com.mojang.blaze3d.platform;

import java.util.Locale;

public record VideoMode(int width, int height, int redBits, int greenBits, int blueBits, int refreshRate) {
    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%sx%s@%s (%sbit)", width, height, refreshRate, redBits + greenBits + blueBits);
    }
}
