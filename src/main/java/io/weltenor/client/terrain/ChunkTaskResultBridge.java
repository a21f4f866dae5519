/*
 * Finds the game's chunk task result enum by name at class initialization and keeps its SUCCESSFUL
 * and CANCELLED constants for callers that need those values. Initialization fails with
 * ExceptionInInitializerError when the class or either constant is missing.
 */
package io.weltenor.client.terrain;

/**
 * Caches the {@code ChunkRenderDispatcher.ChunkTaskResult} constants, looked up once by reflection.
 */
public final class ChunkTaskResultBridge {
    private static final Object SUCCESSFUL;
    private static final Object CANCELLED;

    static {
        try {
            Class<?> type = Class.forName(
                    "net.minecraft.client.renderer.chunk.ChunkRenderDispatcher$ChunkTaskResult");
            Object successful = null;
            Object cancelled = null;
            // Constants are matched by enum name rather than ordinal, so their declaration order
            // does not matter.
            for (Object value : type.getEnumConstants()) {
                String name = ((Enum<?>) value).name();
                if ("SUCCESSFUL".equals(name)) successful = value;
                else if ("CANCELLED".equals(name)) cancelled = value;
            }
            // This exception is thrown from a static initializer, so the language wraps it in
            // ExceptionInInitializerError, the same as the reflective failure below.
            if (successful == null || cancelled == null) {
                throw new IllegalStateException("ChunkTaskResult constants were not found");
            }
            SUCCESSFUL = successful;
            CANCELLED = cancelled;
        } catch (ReflectiveOperationException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private ChunkTaskResultBridge() {}

    public static Object successful() { return SUCCESSFUL; }

    public static Object cancelled() { return CANCELLED; }
}
