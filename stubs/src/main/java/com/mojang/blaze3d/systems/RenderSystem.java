/* Stand-in for Blaze3D (Minecraft 1.20.1) (not the game's code): only the members Weltenor uses. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.IntBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL15;

public class RenderSystem {
    private static final Queue<Runnable> recordingQueue = new ConcurrentLinkedQueue<>();
    private static final AutoStorageIndexBuffer sharedSequentialQuad = new AutoStorageIndexBuffer();
    private static Thread renderThread;
    private static ShaderInstance shader;

    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }

    /**
     * On the render thread the call runs at once; vanilla queues every call for replayQueue
     * instead.
     */
    public static void recordRenderCall(Runnable call) {
        if (isOnRenderThread()) {
            call.run();
        } else {
            recordingQueue.add(call);
        }
    }

    public static void replayQueue() {
        Runnable call;
        while ((call = recordingQueue.poll()) != null) {
            call.run();
        }
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    /**
     * Ignores the mode and always returns the quad buffer, unlike vanilla, which keeps separate
     * line and sequential buffers.
     */
    public static AutoStorageIndexBuffer getSequentialBuffer(VertexFormat.Mode mode) {
        return sharedSequentialQuad;
    }

    /** Shared quad index buffer: quad q uses vertices 4q, 4q+1, 4q+2, 4q+2, 4q+3, 4q. */
    public static final class AutoStorageIndexBuffer {
        private int name;
        private int indexCount;

        public boolean m_221944_(int count) {
            return count <= indexCount;
        }

        public void m_221946_(int count) {
            if (name == 0) {
                name = GlStateManager._glGenBuffers();
            }
            GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, name);
            if (m_221944_(count)) {
                return;
            }
            int quads = (count + 5) / 6;
            IntBuffer indices = BufferUtils.createIntBuffer(quads * 6);
            for (int vertex = 0; vertex < quads * 4; vertex += 4) {
                indices.put(vertex).put(vertex + 1).put(vertex + 2).put(vertex + 2).put(vertex + 3).put(vertex);
            }
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices.flip(), GL15.GL_DYNAMIC_DRAW);
            indexCount = quads * 6;
        }

        /**
         * Always INT here; vanilla picks the smallest index type that fits the stored count.
         */
        public VertexFormat.IndexType m_157483_() {
            return VertexFormat.IndexType.INT;
        }
    }
}
