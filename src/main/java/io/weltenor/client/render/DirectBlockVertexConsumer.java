/*
 * Writes block vertices straight into a TerrainMeshPayload, offsetting each position by the base
 * set in configure, which must run first because both write paths use the payload. putQuad reads a
 * baked quad's packed vertex data, scales color by per-vertex brightness and tint, merges light
 * and fills in missing normals, then writes four reserved vertices and closes the quad. The
 * VertexConsumer methods instead collect one vertex's attributes in fields and write it when the
 * vertex ends, with an optional fixed color overriding per-vertex color.
 */
package io.weltenor.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.weltenor.client.gpu.TerrainMeshPayload;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;

public final class DirectBlockVertexConsumer implements VertexConsumer {
    private TerrainMeshPayload payload;
    private float baseX;
    private float baseY;
    private float baseZ;
    private float x;
    private float y;
    private float z;
    /**
     * Opaque white and an up-facing normal (ny 127) apply until a vertex sets its own.
     */
    private int red = 255;
    private int green = 255;
    private int blue = 255;
    private int alpha = 255;
    private float u;
    private float v;
    private int light;
    private int nx;
    private int ny = 127;
    private int nz;
    private boolean defaultColor;
    private int defaultRed;
    private int defaultGreen;
    private int defaultBlue;
    private int defaultAlpha;

    public void configure(TerrainMeshPayload payload, float baseX, float baseY, float baseZ) {
        this.payload = payload;
        this.baseX = baseX;
        this.baseY = baseY;
        this.baseZ = baseZ;
    }

    public void putQuad(
        BakedQuad quad,
        float brightness0, float brightness1, float brightness2, float brightness3,
        float tintRed, float tintGreen, float tintBlue,
        int light0, int light1, int light2, int light3
    ) {
        int[] vertices = quad.m_111303_();
        Direction direction = quad.m_111306_();
        // Four slots are reserved first, the four reserved writes fill them, and addQuad follows
        // only after all four.
        payload.reserveBlockVertices(4);
        // Each vertex takes eight ints of the packed data, so the vertices start at 0, 8, 16 and
        // 24.
        putQuadVertex(vertices, 0, brightness0, tintRed, tintGreen, tintBlue, light0, direction);
        putQuadVertex(vertices, 8, brightness1, tintRed, tintGreen, tintBlue, light1, direction);
        putQuadVertex(vertices, 16, brightness2, tintRed, tintGreen, tintBlue, light2, direction);
        putQuadVertex(vertices, 24, brightness3, tintRed, tintGreen, tintBlue, light3, direction);
        payload.addQuad();
    }

    private void putQuadVertex(
        int[] vertices,
        int base,
        float brightness,
        float tintRed,
        float tintGreen,
        float tintBlue,
        int suppliedLight,
        Direction direction
    ) {
        float px = Float.intBitsToFloat(vertices[base]);
        float py = Float.intBitsToFloat(vertices[base + 1]);
        float pz = Float.intBitsToFloat(vertices[base + 2]);

        int packedColor = vertices[base + 3];
        // The low byte is red. Example: byte 255 with brightness 0.8 and tint 0.5 gives 1.0 × 0.8
        // × 0.5 = 0.4, which colorByte turns into 102. Alpha is copied unscaled.
        int r = colorByte((packedColor & 0xFF) / 255.0F * brightness * tintRed);
        int g = colorByte(((packedColor >>> 8) & 0xFF) / 255.0F * brightness * tintGreen);
        int b = colorByte(((packedColor >>> 16) & 0xFF) / 255.0F * brightness * tintBlue);
        int a = (packedColor >>> 24) & 0xFF;

        float u = Float.intBitsToFloat(vertices[base + 4]);
        float v = Float.intBitsToFloat(vertices[base + 5]);
        int mergedLight = mergeLight(suppliedLight, vertices[base + 6]);

        int packedNormal = vertices[base + 7];
        // The byte cast sign-extends, so 0x81 reads as -127.
        int nx = (byte) (packedNormal & 0xFF);
        int ny = (byte) ((packedNormal >>> 8) & 0xFF);
        int nz = (byte) ((packedNormal >>> 16) & 0xFF);
        // Fall back to the face direction when the quad carries no baked normal
        if ((nx | ny | nz) == 0) {
            nx = direction.m_122429_() * 127;
            ny = direction.m_122430_() * 127;
            nz = direction.m_122431_() * 127;
        }

        payload.writeReservedBlockVertex(baseX + px, baseY + py, baseZ + pz, r, g, b, a, u, v, mergedLight, nx, ny, nz);
    }

    /**
     * Takes the larger value in each 16-bit half. Example: supplied 0x00F00050 and baked
     * 0x00200080 give a low half of 0x80 and a high half of 0xF0, so 0x00F00080.
     */
    private static int mergeLight(int supplied, int baked) {
        int block = Math.max(supplied & 0xFFFF, baked & 0xFFFF);
        int sky = Math.max((supplied >>> 16) & 0xFFFF, (baked >>> 16) & 0xFFFF);
        return block | (sky << 16);
    }

    private static int colorByte(float value) {
        // Clamps to 0..1 and truncates, so 1.0 maps to 255 and negatives map to 0.
        return (int) (Math.max(0.0F, Math.min(1.0F, value)) * 255.0F);
    }

    private static int normalByte(float value) {
        // Clamps to -1..1 and truncates toward zero, so 0.5 gives 63.
        return (int) (Math.max(-1.0F, Math.min(1.0F, value)) * 127.0F);
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        // While a fixed color is set, per-vertex colors are ignored.
        if (!defaultColor) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
        }
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        // The two ints passed here are dropped and nothing is stored.
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        // Packs the low 16 bits of u into the low half and v into the high half, the layout
        // mergeLight reads.
        this.light = (u & 0xFFFF) | ((v & 0xFFFF) << 16);
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        nx = normalByte(x);
        ny = normalByte(y);
        nz = normalByte(z);
        return this;
    }

    @Override
    public void m_5752_() {
        // The fixed color is also applied at write time, so it wins over whatever the color fields
        // hold.
        if (defaultColor) {
            red = defaultRed;
            green = defaultGreen;
            blue = defaultBlue;
            alpha = defaultAlpha;
        }
        // Fields carry over between vertices, so any attribute a vertex does not set repeats from
        // the previous one.
        payload.writeBlockVertex(baseX + x, baseY + y, baseZ + z, red, green, blue, alpha, u, v, light, nx, ny, nz);
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
        defaultColor = true;
        defaultRed = red;
        defaultGreen = green;
        defaultBlue = blue;
        defaultAlpha = alpha;
    }

    @Override
    public void m_141991_() {
        defaultColor = false;
    }
}
