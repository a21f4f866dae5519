/*
 * Builds one terrain mesh's vertex bytes in a native-order direct ByteBuffer, counts its indices,
 * and recycles instances through a process-wide lock-free pool. acquire pops a pooled payload and
 * resets its counters and limit, or creates a 64 KiB one. release zeroes the counters and pushes
 * the payload back, keeping its buffer. Writes use absolute indices tracked by byteSize instead of
 * the buffer's position, so growth copies only the written prefix. BLOCK vertices are fixed
 * 32-byte records. reserveBlockVertices followed by writeReservedBlockVertex lets a batch skip the
 * per-vertex capacity check.
 */
package io.weltenor.client.gpu;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicStampedReference;

/** Growable, pooled direct buffer holding one tightly packed terrain vertex range. */
public final class TerrainMeshPayload {
    private static final int DEFAULT_BYTES = 64 * 1024;
    /**
     * Growth ceiling for ensureCapacity.
     */
    private static final int MAX_CAPACITY = Integer.MAX_VALUE - 8;
    /**
     * Lock-free Treiber stack of released payloads, linked through next. Each push and pop bumps
     * the stamp, so a pop whose head was popped and pushed back meanwhile fails its CAS.
     */
    private static final AtomicStampedReference<TerrainMeshPayload> POOL = new AtomicStampedReference<>(null, 0);

    private ByteBuffer data;
    private int byteSize;
    private int indexCount;
    /**
     * Pool link, set only while the payload sits in the pool.
     */
    private TerrainMeshPayload next;
    /**
     * Guards release against pushing the same payload twice.
     */
    private boolean pooled;

    private TerrainMeshPayload(int initialBytes) {
        this.data = ByteBuffer.allocateDirect(initialBytes).order(ByteOrder.nativeOrder());
    }

    public static TerrainMeshPayload acquire() {
        int[] stamp = new int[1];
        for (;;) {
            TerrainMeshPayload head = POOL.get(stamp);
            if (head == null) return new TerrainMeshPayload(DEFAULT_BYTES);
            // next is read before the CAS. The matching stamp proves head has not been popped and
            // pushed back since, so next still belongs to it.
            TerrainMeshPayload next = head.next;
            // CAS pop; a failure means another thread changed the head or the stamp, so it retries
            // with the new head.
            if (POOL.compareAndSet(head, next, stamp[0], stamp[0] + 1)) {
                head.next = null;
                head.pooled = false;
                head.byteSize = 0;
                head.indexCount = 0;
                // Restores the full limit, since uploadBuffer narrows it to byteSize.
                head.data.limit(head.data.capacity());
                return head;
            }
        }
    }

    public static void prewarm(int count) {
        // Each new payload is pushed at once, so the next count acquire calls allocate nothing;
        // count of zero or less does nothing.
        for (int i = 0; i < count; i++) new TerrainMeshPayload(DEFAULT_BYTES).release();
    }

    public void append(byte[] source) {
        if (source == null || source.length == 0) return;
        ensureCapacity(byteSize + source.length);
        // Absolute bulk put, so the buffer's position stays unused.
        data.put(byteSize, source, 0, source.length);
        byteSize += source.length;
    }

    public void append(ByteBuffer source, int indices) {
        // Copies the remaining bytes from the source's position without moving that position, and
        // adds indices as given.
        int bytes = source.remaining();
        if (bytes == 0) return;
        ensureCapacity(byteSize + bytes);
        data.put(byteSize, source, source.position(), bytes);
        byteSize += bytes;
        indexCount += indices;
    }

    public void writeBlockVertex(
            float x,
            float y,
            float z,
            int red,
            int green,
            int blue,
            int alpha,
            float u,
            float v,
            int light,
            int normalX,
            int normalY,
            int normalZ
    ) {
        int base = byteSize;
        // One BLOCK vertex always takes 32 bytes, laid out in writeBlockVertexReserved.
        ensureCapacity(base + 32);
        writeBlockVertexReserved(base, x, y, z, red, green, blue, alpha, u, v, light, normalX, normalY, normalZ);
        byteSize = base + 32;
    }

    /** Reserves room for count BLOCK vertices written through writeReservedBlockVertex. */
    public void reserveBlockVertices(int count) {
        // The division keeps count * 32 from passing MAX_CAPACITY - byteSize, so the product
        // cannot overflow int.
        if (count < 0 || count > (MAX_CAPACITY - byteSize) / 32) {
            throw new IllegalArgumentException("invalid BLOCK vertex reservation");
        }
        ensureCapacity(byteSize + count * 32);
    }

    /** Writes one vertex into space already reserved by reserveBlockVertices. */
    public void writeReservedBlockVertex(
            float x,
            float y,
            float z,
            int red,
            int green,
            int blue,
            int alpha,
            float u,
            float v,
            int light,
            int normalX,
            int normalY,
            int normalZ
    ) {
        // No capacity check here: writing past the reservation throws IndexOutOfBoundsException
        // from the absolute puts.
        int base = byteSize;
        writeBlockVertexReserved(base, x, y, z, red, green, blue, alpha, u, v, light, normalX, normalY, normalZ);
        byteSize = base + 32;
    }

    private void writeBlockVertexReserved(
            int base,
            float x,
            float y,
            float z,
            int red,
            int green,
            int blue,
            int alpha,
            float u,
            float v,
            int light,
            int normalX,
            int normalY,
            int normalZ
    ) {
        // Layout: position floats at 0–11, colour bytes at 12–15, uv floats at 16–23, light shorts
        // at 24–27, normal bytes at 28–30, and a zero pad at 31.
        data.putFloat(base, x);
        data.putFloat(base + 4, y);
        data.putFloat(base + 8, z);
        // Colour channels are stored as unsigned values in byte storage.
        data.put(base + 12, (byte) red);
        data.put(base + 13, (byte) green);
        data.put(base + 14, (byte) blue);
        data.put(base + 15, (byte) alpha);
        data.putFloat(base + 16, u);
        data.putFloat(base + 20, v);
        // Light is split into halves: 0x00F000A0 stores 0x00A0 at 24 and 0x00F0 at 26.
        data.putShort(base + 24, (short) (light & 0xFFFF));
        data.putShort(base + 26, (short) ((light >>> 16) & 0xFFFF));
        data.put(base + 28, (byte) normalX);
        data.put(base + 29, (byte) normalY);
        data.put(base + 30, (byte) normalZ);
        data.put(base + 31, (byte) 0);
    }

    public void addQuad() {
        // Counts six indices per quad, without writing any index data.
        indexCount += 6;
    }

    public int byteSize() { return byteSize; }
    public int indexCount() { return indexCount; }
    /**
     * Needs both bytes and indices to be drawable.
     */
    public boolean empty() { return byteSize == 0 || indexCount == 0; }

    /** Duplicate view over the written bytes with its own position and limit. */
    public ByteBuffer vertexBuffer() {
        // duplicate shares the content, but its byte order is reset to big-endian, so it is set
        // again here.
        ByteBuffer view = data.duplicate().order(ByteOrder.nativeOrder());
        return view.position(0).limit(byteSize);
    }

    /** Backing buffer positioned to cover exactly the written bytes for upload. */
    ByteBuffer uploadBuffer() {
        // Changes the backing buffer's own position and limit; acquire restores the limit.
        data.order(ByteOrder.nativeOrder());
        return data.position(0).limit(byteSize);
    }

    /** Returns this payload to the shared pool. */
    public void release() {
        // Only release sets pooled and only acquire clears it.
        if (pooled) throw new IllegalStateException("terrain mesh payload released twice");
        byteSize = 0;
        indexCount = 0;
        pooled = true;
        TerrainMeshPayload head;
        int[] stamp = new int[1];
        do {
            head = POOL.get(stamp);
            // Links to the current head, then pushes; on contention both steps repeat with the new
            // head and stamp.
            next = head;
        } while (!POOL.compareAndSet(head, this, stamp[0], stamp[0] + 1));
    }

    private void ensureCapacity(int required) {
        if (required <= data.capacity()) return;
        int capacity = data.capacity();
        while (capacity < required) {
            // Grows by half plus one: 65536 becomes 98305. The long arithmetic keeps the check
            // free of overflow.
            long grown = (long) capacity + (capacity >> 1) + 1L;
            // Past the ceiling, capacity becomes exactly required.
            if (grown > MAX_CAPACITY) { capacity = required; break; }
            capacity = (int) grown;
        }
        ByteBuffer replacement = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
        // Copies only the written prefix, not the whole old capacity.
        replacement.put(0, data, 0, byteSize);
        data = replacement;
    }
}
