/* Stand-in for Blaze3D (Minecraft 1.20.1) (not the game's code): only the members Weltenor uses. */
package com.mojang.blaze3d.vertex;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public class VertexFormatElement {
    private final Type type;
    private final Usage usage;
    private final int count;

    /**
     * Vanilla also takes an element index and throws for a non-UV usage at an index other than 0;
     * this stub has neither.
     */
    public VertexFormatElement(Type type, Usage usage, int count) {
        this.type = type;
        this.usage = usage;
        this.count = count;
    }

    public int m_86050_() {
        return type.size * count;
    }

    public boolean m_166970_() {
        return usage == Usage.POSITION;
    }

    public void setupBufferState(int attribute, long offset, int stride) {
        if (usage == Usage.PADDING) {
            return;
        }
        GL20.glEnableVertexAttribArray(attribute);
        if (usage == Usage.UV && type != Type.FLOAT) {
            GL30.glVertexAttribIPointer(attribute, count, type.glType, stride, offset);
        } else {
            GL20.glVertexAttribPointer(attribute, count, type.glType, usage == Usage.NORMAL || usage == Usage.COLOR, stride, offset);
        }
    }

    public enum Type {
        FLOAT(4, GL11.GL_FLOAT), UBYTE(1, GL11.GL_UNSIGNED_BYTE), BYTE(1, GL11.GL_BYTE), SHORT(2, GL11.GL_SHORT);

        final int size;
        final int glType;

        Type(int size, int glType) {
            this.size = size;
            this.glType = glType;
        }
    }

    public enum Usage {
        POSITION, NORMAL, COLOR, UV, PADDING
    }
}
