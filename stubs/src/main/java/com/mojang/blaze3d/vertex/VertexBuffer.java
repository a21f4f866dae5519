/* Stand-in for Blaze3D (Minecraft 1.20.1) (not the game's code): only the members Weltenor uses. */
package com.mojang.blaze3d.vertex;

/** Plain stand-in: keeps the uploaded index count and counts draws; no GL objects. */
public class VertexBuffer implements AutoCloseable {
    public static int draws;
    private int indexCount;
    private boolean invalid;

    public boolean m_231230_() {
        return invalid;
    }

    public void bind() {
    }

    public void m_85921_() {
        bind();
    }

    public static void m_85931_() {
    }

    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        try {
            indexCount = buffer.m_231198_().f_166797_();
        } finally {
            buffer.m_231200_();
        }
    }

    public void draw() {
        if (indexCount != 0) {
            draws++;
        }
    }

    public void m_166882_() {
        draw();
    }

    @Override
    public void close() {
        invalid = true;
    }
}
