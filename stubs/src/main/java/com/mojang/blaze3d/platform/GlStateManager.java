/* Stand-in for Blaze3D (Minecraft 1.20.1) (not the game's code): only the members Weltenor uses. */
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

/**
 * Unlike vanilla, these calls skip the render-thread assertion and go straight to LWJGL.
 */
public class GlStateManager {
    public static int _glGenBuffers() {
        return GL15.glGenBuffers();
    }

    public static int _glGenVertexArrays() {
        return GL30.glGenVertexArrays();
    }

    public static void _glBindBuffer(int target, int buffer) {
        GL15.glBindBuffer(target, buffer);
    }

    public static void _glBindVertexArray(int array) {
        GL30.glBindVertexArray(array);
    }

    public static void _glBufferData(int target, long size, int usage) {
        GL15.glBufferData(target, size, usage);
    }

    public static void _glDeleteBuffers(int buffer) {
        GL15.glDeleteBuffers(buffer);
    }

    public static void _glDeleteVertexArrays(int array) {
        GL30.glDeleteVertexArrays(array);
    }
}
