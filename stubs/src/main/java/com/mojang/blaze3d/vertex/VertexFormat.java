/* Stand-in for Blaze3D (Minecraft 1.20.1) (not the game's code): only the members Weltenor uses. */
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableList;

import org.lwjgl.opengl.GL11;

public class VertexFormat {
    private final ImmutableList<VertexFormatElement> elements;
    private final int[] offsets;
    private final int vertexSize;

    public VertexFormat(ImmutableList<VertexFormatElement> elements) {
        this.elements = elements;
        this.offsets = new int[elements.size()];
        int offset = 0;
        for (int index = 0; index < offsets.length; index++) {
            offsets[index] = offset;
            offset += elements.get(index).m_86050_();
        }
        this.vertexSize = offset;
    }

    public int m_86020_() {
        return vertexSize;
    }

    public ImmutableList<VertexFormatElement> m_86023_() {
        return elements;
    }

    public int getOffset(int index) {
        return offsets[index];
    }

    /** Sets up the attribute pointers of the bound vertex array for the bound array buffer. */
    public void m_166912_() {
        for (int index = 0; index < offsets.length; index++) {
            elements.get(index).setupBufferState(index, offsets[index], vertexSize);
        }
    }

    public enum Mode {
        /**
         * Vanilla's QUADS also carries four vertices per primitive and its index pattern; this
         * stub keeps only the GL primitive, triangles.
         */
        QUADS(GL11.GL_TRIANGLES);

        public final int f_166946_;

        Mode(int glMode) {
            this.f_166946_ = glMode;
        }
    }

    public enum IndexType {
        SHORT(GL11.GL_UNSIGNED_SHORT), INT(GL11.GL_UNSIGNED_INT);

        public final int f_166923_;

        IndexType(int glType) {
            this.f_166923_ = glType;
        }
    }
}
