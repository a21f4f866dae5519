/* Stand-in for Blaze3D (Minecraft 1.20.1) (not the game's code): only the members Weltenor uses. */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Writes vertices in the order of the BLOCK format: position, color, UV0, UV2 (light), normal, padding. */
public class BufferBuilder implements VertexConsumer {
    private ByteBuffer buffer;
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private int vertices;
    private int[] defaultColor;

    public BufferBuilder(int capacity) {
        buffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
    }

    public void begin(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
        buffer.clear();
        vertices = 0;
    }

    /**
     * Copies the bytes into a new buffer and counts indices as quads whatever the mode. Vanilla
     * instead hands back a slice of its own buffer and takes the count from the mode.
     */
    public RenderedBuffer end() {
        ByteBuffer vertexData = ByteBuffer.allocateDirect(buffer.position()).order(ByteOrder.nativeOrder());
        vertexData.put(buffer.flip()).flip();
        buffer.clear();
        return new RenderedBuffer(vertexData, new DrawState(format, vertices / 4 * 6, mode, false, true));
    }

    public RenderedBuffer m_231175_() {
        return end();
    }

    /** Forge's: appends whole vertices already laid out in this builder's format. */
    public void putBulkData(ByteBuffer vertexData) {
        if (buffer.remaining() < vertexData.remaining()) {
            buffer = ByteBuffer.allocateDirect(buffer.position() + vertexData.remaining()).order(ByteOrder.nativeOrder()).put(buffer.flip());
        }
        vertices += vertexData.remaining() / format.m_86020_();
        buffer.put(vertexData.duplicate());
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        if (buffer.remaining() < format.m_86020_()) {
            ByteBuffer grown = ByteBuffer.allocateDirect(buffer.capacity() * 2 + format.m_86020_()).order(ByteOrder.nativeOrder());
            buffer = grown.put(buffer.flip());
        }
        buffer.putFloat((float) x).putFloat((float) y).putFloat((float) z);
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        int[] color = defaultColor != null ? defaultColor : new int[] {red, green, blue, alpha};
        buffer.put((byte) color[0]).put((byte) color[1]).put((byte) color[2]).put((byte) color[3]);
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        buffer.putFloat(u).putFloat(v);
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        buffer.putShort((short) u).putShort((short) v);
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        // Unlike vanilla, components are not clamped to [-1, 1] first, so 1.1 gives 139, which
        // wraps to -117 as a byte.
        buffer.put((byte) (x * 127.0F)).put((byte) (y * 127.0F)).put((byte) (z * 127.0F)).put((byte) 0);
        return this;
    }

    @Override
    public void m_5752_() {
        vertices++;
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
        defaultColor = new int[] {red, green, blue, alpha};
    }

    @Override
    public void m_141991_() {
        defaultColor = null;
    }

    public record DrawState(VertexFormat f_85733_, int f_166797_, VertexFormat.Mode f_85735_, boolean f_166799_, boolean f_166800_) {
    }

    public static class SortState {
    }

    public static class RenderedBuffer {
        private final ByteBuffer vertexBuffer;
        private final DrawState drawState;
        private boolean released;

        public RenderedBuffer(ByteBuffer vertexBuffer, DrawState drawState) {
            this.vertexBuffer = vertexBuffer;
            this.drawState = drawState;
        }

        public ByteBuffer m_231196_() {
            return vertexBuffer;
        }

        public DrawState m_231198_() {
            return drawState;
        }

        /**
         * Only sets the flag; vanilla also hands the space back to its builder.
         */
        public void m_231200_() {
            if (released) {
                throw new IllegalStateException("Buffer has already been released!");
            }
            released = true;
        }
    }
}
