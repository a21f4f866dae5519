/*
 * Encodes which of the eight 8×8×8 octants of a 16-block section are dirty, as bits of an int. The
 * octant index puts the X half in bit 0, Y in bit 1 and Z in bit 2. FULL means all eight octants.
 */
package io.weltenor.client.scheduler;

public final class DirtyRegionMask {
    public static final int FULL = 0xFF;

    private DirtyRegionMask() {
    }

    public static int singleBlock(int localX, int localY, int localZ) {
        checkLocal(localX);
        checkLocal(localY);
        checkLocal(localZ);
        // Each coordinate shifted right by 3 picks its half. For example, (3, 12, 9) gives micro
        // coordinates (0, 1, 1), index 6, and mask 64.
        return 1 << index(localX >> 3, localY >> 3, localZ >> 3);
    }

    public static int blockWithNeighborHalo(int localX, int localY, int localZ) {
        checkLocal(localX);
        checkLocal(localY);
        checkLocal(localZ);

        // The halo of ±1 block is clamped to the section before it is halved. For example, localX
        // = 7 spans 6..8, which gives halves 0..1, so both X octants are marked. localX = 0 spans
        // only 0..1, so only half 0 is marked.
        int minMicroX = Math.max(0, localX - 1) >> 3;
        int maxMicroX = Math.min(15, localX + 1) >> 3;
        int minMicroY = Math.max(0, localY - 1) >> 3;
        int maxMicroY = Math.min(15, localY + 1) >> 3;
        int minMicroZ = Math.max(0, localZ - 1) >> 3;
        int maxMicroZ = Math.min(15, localZ + 1) >> 3;

        int mask = 0;
        for (int microZ = minMicroZ; microZ <= maxMicroZ; microZ++) {
            for (int microY = minMicroY; microY <= maxMicroY; microY++) {
                for (int microX = minMicroX; microX <= maxMicroX; microX++) {
                    mask |= 1 << index(microX, microY, microZ);
                }
            }
        }

        return mask;
    }

    public static int index(int microX, int microY, int microZ) {
        if ((microX | microY | microZ) < 0 || microX > 1 || microY > 1 || microZ > 1) {
            throw new IllegalArgumentException("micro coordinates must be 0 or 1");
        }
        return microX | (microY << 1) | (microZ << 2);
    }

    public static int count(int mask) {
        // Bits above the eight octant bits are ignored when counting.
        return Integer.bitCount(mask & FULL);
    }

    private static void checkLocal(int value) {
        if (value < 0 || value > 15) {
            throw new IllegalArgumentException("local coordinate must be in [0, 15]");
        }
    }
}
