/*
 * Packs three signed section coordinates into one long key and unpacks them again. X takes the top
 * 22 bits (42–63), Z the next 22 (20–41), and Y the low 20. Together these fill exactly 64 bits,
 * so X and Z range over [-2097152, 2097151] and Y over [-524288, 524287].
 */
package io.weltenor.client.scheduler;

public final class SectionKey {
    private static final int XZ_BITS = 22;
    private static final int Y_BITS = 20;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1L;
    private static final long Y_MASK = (1L << Y_BITS) - 1L;

    private SectionKey() {
    }

    public static long pack(int sectionX, int sectionY, int sectionZ) {
        checkSignedRange(sectionX, XZ_BITS, "sectionX");
        checkSignedRange(sectionY, Y_BITS, "sectionY");
        checkSignedRange(sectionZ, XZ_BITS, "sectionZ");

        // Masking keeps only each value's two's-complement field bits. For example, pack(-1, 0, 0)
        // puts 0x3FFFFF into bits 42–63 and zeros elsewhere.
        return ((sectionX & XZ_MASK) << (Y_BITS + XZ_BITS))
            | ((sectionZ & XZ_MASK) << Y_BITS)
            | (sectionY & Y_MASK);
    }

    public static int x(long key) {
        // X occupies the top bits, so an unsigned shift alone isolates it. For example, a key from
        // pack(-1, 0, 0) shifted gives 0x3FFFFF, which sign-extends to -1.
        return signExtend(key >>> (Y_BITS + XZ_BITS), XZ_BITS);
    }

    public static int y(long key) {
        return signExtend(key & Y_MASK, Y_BITS);
    }

    public static int z(long key) {
        return signExtend((key >>> Y_BITS) & XZ_MASK, XZ_BITS);
    }

    private static int signExtend(long value, int bits) {
        int shift = 64 - bits;
        // Moving the field to the top bits and shifting back arithmetically copies its sign bit
        // into the upper bits.
        return (int) ((value << shift) >> shift);
    }

    private static void checkSignedRange(int value, int bits, String name) {
        // For 20 bits this gives [-524288, 524287]; for 22 bits, [-2097152, 2097151].
        int minimum = -(1 << (bits - 1));
        int maximum = (1 << (bits - 1)) - 1;
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException(name + " is outside the packed coordinate range");
        }
    }
}
