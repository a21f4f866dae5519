/*
 * Works out which faces of a 16x16x16 section can see each other from a 4096-bit opacity set
 * stored in 64 longs. Cells are indexed with x in bits 0 to 3, z in bits 4 to 7 and y in bits 8 to
 * 11. resolve handles sparse and fully opaque sections at once. Otherwise it flood-fills each open
 * region that reaches an edge, using scratch arrays from the worker arena, and joins every pair of
 * faces that the region touches.
 */
package io.weltenor.client.visibility;

import io.weltenor.client.memory.WorkerArena;

import net.minecraft.client.renderer.chunk.VisibilitySet;
import net.minecraft.core.Direction;

public final class SectionVisibilityResolver {
    public static final int WORD_COUNT = 64;
    private static final int CELL_COUNT = 4096;
    /**
     * Sections with fewer opaque cells than this skip the flood fill.
     */
    private static final int LOW_OPAQUE_THRESHOLD = 256;
    private static final Direction[] DIRECTIONS = Direction.values();

    private SectionVisibilityResolver() {
    }

    /**
     * For example, (3, 2, 5) gives 3 | 5 << 4 | 2 << 8 = 595.
     */
    public static int index(int localX, int localY, int localZ) {
        return (localX & 15) | ((localZ & 15) << 4) | ((localY & 15) << 8);
    }

    public static void setOpaque(long[] words, int wordOffset, int localX, int localY, int localZ,
                                 boolean opaque) {
        int cell = index(localX, localY, localZ);
        // Cell 595 lands in word 9 (595 >>> 6) at bit 19 (595 & 63).
        int word = wordOffset + (cell >>> 6);
        long bit = 1L << (cell & 63);
        if (opaque) {
            words[word] |= bit;
        } else {
            words[word] &= ~bit;
        }
    }

    /**
     * Offsets returned by the arena are relative to the arrays from longs() and ints(), which is
     * why both are read after allocating. The first early return calls m_112992_ with true and the
     * second with false, in both cases without walking any cells.
     */
    public static VisibilitySet resolve(long[] opaqueWords, int opaqueOffset, WorkerArena arena) {
        int opaqueCount = 0;
        for (int word = 0; word < WORD_COUNT; word++) {
            opaqueCount += Long.bitCount(opaqueWords[opaqueOffset + word]);
        }
        VisibilitySet visibility = new VisibilitySet();
        if (opaqueCount < LOW_OPAQUE_THRESHOLD) {
            visibility.m_112992_(true);
            return visibility;
        }
        if (opaqueCount == CELL_COUNT) {
            visibility.m_112992_(false);
            return visibility;
        }

        // Opaque cells start out as visited so the flood fill only walks open space.
        int visitedOffset = arena.allocateLongs(WORD_COUNT);
        long[] visited = arena.longs();
        for (int word = 0; word < WORD_COUNT; word++) {
            visited[visitedOffset + word] = opaqueWords[opaqueOffset + word];
        }
        int queueOffset = arena.allocateInts(CELL_COUNT);
        int[] queue = arena.ints();
        // Fills start only at open edge cells that no earlier fill has reached. Each fill marks
        // every cell it visits, so each open region is filled once and its touched faces are
        // joined.
        for (int cell = 0; cell < CELL_COUNT; cell++) {
            if (!edgeCell(cell) || bitSet(visited, visitedOffset, cell)) {
                continue;
            }
            int touchedFaces = floodFill(cell, visited, visitedOffset, queue, queueOffset);
            connectFaces(visibility, touchedFaces);
        }
        return visibility;
    }

    /**
     * Breadth-first search over open cells. A cell is marked visited when it is enqueued, so each
     * cell enters the queue at most once and 4096 entries always suffice. Each boundary the fill
     * reaches sets the bit given by that face's m_122411_ value.
     */
    private static int floodFill(int start, long[] visited, int visitedOffset, int[] queue,
                                int queueOffset) {
        int head = 0;
        int tail = 0;
        queue[queueOffset + tail++] = start;
        setBit(visited, visitedOffset, start);
        int touchedFaces = 0;

        while (head < tail) {
            int cell = queue[queueOffset + head++];
            int x = cell & 15;
            int z = (cell >>> 4) & 15;
            int y = (cell >>> 8) & 15;
            if (x == 0) {
                touchedFaces |= 1 << Direction.WEST.m_122411_();
            }
            if (x == 15) {
                touchedFaces |= 1 << Direction.EAST.m_122411_();
            }
            if (y == 0) {
                touchedFaces |= 1 << Direction.DOWN.m_122411_();
            }
            if (y == 15) {
                touchedFaces |= 1 << Direction.UP.m_122411_();
            }
            if (z == 0) {
                touchedFaces |= 1 << Direction.NORTH.m_122411_();
            }
            if (z == 15) {
                touchedFaces |= 1 << Direction.SOUTH.m_122411_();
            }

            // Neighbours are ±1 in x, ±16 in z and ±256 in y. The bound checks stop a step at x =
            // 15 from wrapping into the next row.
            if (x > 0) {
                tail = enqueue(cell - 1, visited, visitedOffset, queue, queueOffset, tail);
            }
            if (x < 15) {
                tail = enqueue(cell + 1, visited, visitedOffset, queue, queueOffset, tail);
            }
            if (z > 0) {
                tail = enqueue(cell - 16, visited, visitedOffset, queue, queueOffset, tail);
            }
            if (z < 15) {
                tail = enqueue(cell + 16, visited, visitedOffset, queue, queueOffset, tail);
            }
            if (y > 0) {
                tail = enqueue(cell - 256, visited, visitedOffset, queue, queueOffset, tail);
            }
            if (y < 15) {
                tail = enqueue(cell + 256, visited, visitedOffset, queue, queueOffset, tail);
            }
        }
        return touchedFaces;
    }

    private static int enqueue(int cell, long[] visited, int visitedOffset, int[] queue,
                               int queueOffset, int tail) {
        if (!bitSet(visited, visitedOffset, cell)) {
            setBit(visited, visitedOffset, cell);
            queue[queueOffset + tail++] = cell;
        }
        return tail;
    }

    /**
     * Marks every ordered pair of touched faces, including a face with itself. A region touching
     * WEST and UP yields WEST-WEST, WEST-UP, UP-WEST and UP-UP.
     */
    private static void connectFaces(VisibilitySet visibility, int touchedFaces) {
        for (Direction from : DIRECTIONS) {
            int fromBit = 1 << from.m_122411_();
            if ((touchedFaces & fromBit) == 0) {
                continue;
            }
            for (Direction to : DIRECTIONS) {
                int toBit = 1 << to.m_122411_();
                if ((touchedFaces & toBit) != 0) {
                    visibility.m_112986_(from, to, true);
                }
            }
        }
    }

    /**
     * True for cells on any of the six outer layers of the section, which are the only places a
     * fill can start.
     */
    private static boolean edgeCell(int cell) {
        int x = cell & 15;
        int z = (cell >>> 4) & 15;
        int y = (cell >>> 8) & 15;
        return x == 0 || x == 15 || y == 0 || y == 15 || z == 0 || z == 15;
    }

    private static boolean bitSet(long[] words, int offset, int cell) {
        return (words[offset + (cell >>> 6)] & (1L << (cell & 63))) != 0L;
    }

    private static void setBit(long[] words, int offset, int cell) {
        words[offset + (cell >>> 6)] |= 1L << (cell & 63);
    }
}
