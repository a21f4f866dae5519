/* Stand-in for Blaze3D (Minecraft 1.20.1) (not the game's code): only the members Weltenor uses. */
package com.mojang.blaze3d.vertex;

import org.lwjgl.opengl.GL30;

public class BufferUploader {
    /** Forgets the last immediate-mode binding: unbinds the vertex array. */
    public static void m_231208_() {
        GL30.glBindVertexArray(0);
    }
}
