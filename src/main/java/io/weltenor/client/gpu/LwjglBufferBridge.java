/*
 * Resolves a few LWJGL OpenGL entry points once, through public method-handle lookups in the class
 * initializer, so buffer upload, fence and base-vertex draw calls work without compiling against
 * LWJGL. The static block fills locals and publishes them into the final fields at its end. If any
 * core lookup fails, available() is false and every handle stays null. The multi-draw group can
 * fail on its own while the core group still works. A wrapper whose handle is null fails with a
 * NullPointerException from invokeExact, so callers check the matching flag first.
 */
package io.weltenor.client.gpu;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/** MethodHandle bridge for LWJGL GL calls resolved at runtime. */
public final class LwjglBufferBridge {
    /**
     * Fence condition passed to glFenceSync, and the two glClientWaitSync results that
     * fenceSignalled counts as done.
     */
    public static final int GL_SYNC_GPU_COMMANDS_COMPLETE = 0x9117;
    public static final int GL_ALREADY_SIGNALED = 0x911A;
    public static final int GL_CONDITION_SATISFIED = 0x911C;

    private static final MethodHandle BUFFER_SUB_DATA;
    private static final MethodHandle FENCE_SYNC;
    private static final MethodHandle CLIENT_WAIT_SYNC;
    private static final MethodHandle DELETE_SYNC;
    private static final MethodHandle DRAW_ELEMENTS_BASE_VERTEX;
    private static final MethodHandle MULTI_DRAW_ELEMENTS_BASE_VERTEX;
    private static final MethodHandle POINTER_ALLOCATE;
    private static final MethodHandle POINTER_PUT;
    /**
     * AVAILABLE covers the five core handles; MULTI_DRAW_AVAILABLE covers the PointerBuffer-based
     * group.
     */
    private static final boolean AVAILABLE;
    private static final boolean MULTI_DRAW_AVAILABLE;

    static {
        // Locals let each static final field be assigned exactly once after the try, whichever
        // path runs.
        MethodHandle bufferSubData = null;
        MethodHandle fenceSync = null;
        MethodHandle clientWaitSync = null;
        MethodHandle deleteSync = null;
        MethodHandle drawElementsBaseVertex = null;
        MethodHandle multiDraw = null;
        MethodHandle pointerAllocate = null;
        MethodHandle pointerPut = null;
        boolean available = false;
        boolean multiAvailable = false;
        try {
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            Class<?> gl15 = Class.forName("org.lwjgl.opengl.GL15C");
            Class<?> gl32 = Class.forName("org.lwjgl.opengl.GL32C");
            bufferSubData = lookup.findStatic(gl15, "glBufferSubData", MethodType.methodType(void.class, int.class, long.class, ByteBuffer.class));
            fenceSync = lookup.findStatic(gl32, "glFenceSync", MethodType.methodType(long.class, int.class, int.class));
            clientWaitSync = lookup.findStatic(gl32, "glClientWaitSync", MethodType.methodType(int.class, long.class, int.class, long.class));
            deleteSync = lookup.findStatic(gl32, "glDeleteSync", MethodType.methodType(void.class, long.class));
            drawElementsBaseVertex = lookup.findStatic(gl32, "glDrawElementsBaseVertex", MethodType.methodType(void.class, int.class, int.class, int.class, long.class, int.class));
            // Set before the nested try, so a missing PointerBuffer or multi-draw function still
            // leaves the core calls usable.
            available = true;
            try {
                Class<?> pointerBuffer = Class.forName("org.lwjgl.PointerBuffer");
                // PointerBuffer is only known at runtime, so asType widens it to Object. The
                // invokeExact call sites below must use these Object-typed signatures, and passing
                // a non-PointerBuffer fails the inserted cast.
                multiDraw = lookup.findStatic(gl32, "glMultiDrawElementsBaseVertex", MethodType.methodType(void.class, int.class, IntBuffer.class, int.class, pointerBuffer, IntBuffer.class)).asType(MethodType.methodType(void.class, int.class, IntBuffer.class, int.class, Object.class, IntBuffer.class));
                pointerAllocate = lookup.findStatic(pointerBuffer, "allocateDirect", MethodType.methodType(pointerBuffer, int.class)).asType(MethodType.methodType(Object.class, int.class));
                pointerPut = lookup.findVirtual(pointerBuffer, "put", MethodType.methodType(pointerBuffer, int.class, long.class)).asType(MethodType.methodType(Object.class, Object.class, int.class, long.class));
                multiAvailable = true;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                multiAvailable = false;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            available = false;
            multiAvailable = false;
        }
        BUFFER_SUB_DATA = bufferSubData;
        FENCE_SYNC = fenceSync;
        CLIENT_WAIT_SYNC = clientWaitSync;
        DELETE_SYNC = deleteSync;
        DRAW_ELEMENTS_BASE_VERTEX = drawElementsBaseVertex;
        MULTI_DRAW_ELEMENTS_BASE_VERTEX = multiDraw;
        POINTER_ALLOCATE = pointerAllocate;
        POINTER_PUT = pointerPut;
        AVAILABLE = available;
        MULTI_DRAW_AVAILABLE = multiAvailable;
    }

    private LwjglBufferBridge() {}

    public static boolean available() {
        return AVAILABLE;
    }

    public static boolean multiDrawAvailable() {
        return AVAILABLE && MULTI_DRAW_AVAILABLE;
    }

    public static void bufferSubData(int target, long offset, ByteBuffer data) {
        try {
            // invokeExact needs the call-site types to match (int, long, ByteBuffer)void exactly,
            // so arguments must not be boxed or widened.
            BUFFER_SUB_DATA.invokeExact(target, offset, data);
        } catch (Throwable throwable) {
            throw propagate(throwable);
        }
    }

    public static long fenceSync() {
        try {
            // Zero flags. The returned sync handle is polled with fenceSignalled and must be freed
            // with deleteSync.
            return (long) FENCE_SYNC.invokeExact(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        } catch (Throwable throwable) {
            throw propagate(throwable);
        }
    }

    /**
     * Polls without blocking: zero flags and a zero timeout make the wait return at once. Any
     * result other than already-signalled or condition-satisfied, such as a timeout, gives false.
     */
    public static boolean fenceSignalled(long fence) {
        try {
            int result = (int) CLIENT_WAIT_SYNC.invokeExact(fence, 0, 0L);
            return result == GL_ALREADY_SIGNALED || result == GL_CONDITION_SATISFIED;
        } catch (Throwable throwable) {
            throw propagate(throwable);
        }
    }

    public static void deleteSync(long fence) {
        // A zero handle counts as no fence, so deleting an unset fence does nothing.
        if (fence == 0L) return;
        try {
            DELETE_SYNC.invokeExact(fence);
        } catch (Throwable throwable) {
            throw propagate(throwable);
        }
    }

    public static void drawElementsBaseVertex(int mode, int count, int type, long indices, int baseVertex) {
        try {
            DRAW_ELEMENTS_BASE_VERTEX.invokeExact(mode, count, type, indices, baseVertex);
        } catch (Throwable throwable) {
            throw propagate(throwable);
        }
    }

    public static Object allocatePointerBuffer(int capacity) {
        // Returns null instead of throwing when multi-draw is missing, so callers must check the
        // result.
        if (!multiDrawAvailable()) return null;
        try {
            return (Object) POINTER_ALLOCATE.invokeExact(capacity);
        } catch (Throwable throwable) {
            throw propagate(throwable);
        }
    }

    /**
     * Writes value at an absolute index. pointerBuffer must come from allocatePointerBuffer or the
     * cast inside the adapted handle throws ClassCastException.
     */
    public static void pointerPut(Object pointerBuffer, int index, long value) {
        try {
            // The adapted handle returns Object, so the exact call site must take that result.
            Object ignored = (Object) POINTER_PUT.invokeExact(pointerBuffer, index, value);
        } catch (Throwable throwable) {
            throw propagate(throwable);
        }
    }

    /**
     * counts and baseVertices give each draw's index count and base vertex. indices is the
     * PointerBuffer filled through pointerPut.
     */
    public static void multiDrawElementsBaseVertex(int mode, IntBuffer counts, int type, Object indices, IntBuffer baseVertices) {
        try {
            MULTI_DRAW_ELEMENTS_BASE_VERTEX.invokeExact(mode, counts, type, indices, baseVertices);
        } catch (Throwable throwable) {
            throw propagate(throwable);
        }
    }

    /**
     * Returns RuntimeExceptions so callers can write throw propagate(...) and still satisfy
     * definite-return rules. Errors are rethrown as they are, and checked throwables are wrapped
     * in IllegalStateException.
     */
    private static RuntimeException propagate(Throwable throwable) {
        if (throwable instanceof RuntimeException runtimeException) return runtimeException;
        if (throwable instanceof Error error) throw error;
        return new IllegalStateException("LWJGL invocation failed", throwable);
    }
}
