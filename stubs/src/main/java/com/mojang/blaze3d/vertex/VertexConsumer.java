/* Stand-in for Blaze3D (Minecraft 1.20.1) (not the game's code): only the members Weltenor uses. */
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    VertexConsumer m_5483_(double x, double y, double z);

    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    VertexConsumer m_7421_(float u, float v);

    VertexConsumer m_7122_(int u, int v);

    VertexConsumer m_7120_(int u, int v);

    VertexConsumer m_5601_(float x, float y, float z);

    void m_5752_();

    void m_7404_(int red, int green, int blue, int alpha);

    void m_141991_();

    /** Writes the quad's four vertices, transformed by the pose, shaded and tinted. */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float red, float green, float blue,
                             int[] lights, int overlay, boolean readColor) {
        int[] vertices = quad.m_111303_();
        Vector3f normal = pose.normal.transform(new Vector3f(quad.m_111306_().m_122429_(), quad.m_111306_().m_122430_(),
                quad.m_111306_().m_122431_()));
        // Always writes four vertices; vanilla takes the count from the data length divided by 8,
        // so longer data is cut off here.
        for (int vertex = 0; vertex < 4; vertex++) {
            int base = vertex * 8;
            int color = readColor ? vertices[base + 3] : -1;
            float shade = brightness[vertex];
            Vector4f position = pose.pose.transform(new Vector4f(Float.intBitsToFloat(vertices[base]),
                    Float.intBitsToFloat(vertices[base + 1]), Float.intBitsToFloat(vertices[base + 2]), 1.0F));
            m_5483_(position.x(), position.y(), position.z())
                    .m_6122_((int) ((color & 255) * shade * red), (int) ((color >> 8 & 255) * shade * green),
                            (int) ((color >> 16 & 255) * shade * blue), color >>> 24)
                    .m_7421_(Float.intBitsToFloat(vertices[base + 4]), Float.intBitsToFloat(vertices[base + 5]))
                    .m_7122_(overlay & 0xFFFF, overlay >>> 16)
                    .m_7120_(lights[vertex] & 0xFFFF, lights[vertex] >>> 16)
                    .m_5601_(normal.x(), normal.y(), normal.z());
            m_5752_();
        }
    }
}
