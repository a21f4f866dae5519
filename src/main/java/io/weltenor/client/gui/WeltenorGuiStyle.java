package io.weltenor.client.gui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Shared colour and animation helpers for the restyled screens. Colours are packed ARGB ints.
 */
public final class WeltenorGuiStyle {
    private WeltenorGuiStyle() {
    }

    /**
     * Moves current toward target by the given fraction of the remaining gap, so a response of 1
     * lands on the target.
     */
    public static float approach(float current, float target, float response) {
        // A response of 0 keeps current; a response above 1 overshoots the target. With current
        // 10, target 20 and response 0.25, the result is 12.5.
        return current + (target - current) * response;
    }

    /**
     * The cubic ease-out 1 - (1 - t)^3: fast at the start and settling at 1.
     */
    public static float easeOutCubic(float t) {
        float inverse = 1.0F - t;
        return 1.0F - inverse * inverse * inverse;
    }

    /**
     * Blends each ARGB channel from a to b; t = 0 gives a and t = 1 gives b.
     */
    public static int mix(int a, int b, float t) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int from = a >>> shift & 255;
            int to = b >>> shift & 255;
            // The & 255 keeps each channel's result inside its own byte, so no carry or sign
            // spills into the next channel. For example, a channel of 0x10 mixed toward 0x30 at t
            // = 0.5 gives 16 + 16 = 32 (0x20).
            result |= (from + Math.round((to - from) * t) & 255) << shift;
        }
        return result;
    }

    /**
     * Replaces the alpha byte of the colour, with the alpha clamped to 0..255.
     */
    public static int withAlpha(int color, int alpha) {
        return Math.max(0, Math.min(255, alpha)) << 24 | color & 0xFFFFFF;
    }

    /**
     * Fills a rectangle whose corners are cut to a quarter circle of the given radius, one row of
     * the corner at a time.
     */
    public static void roundedRect(GuiGraphics graphics, int x, int y, int width, int height, int radius, int color) {
        // The radius is capped at half the shorter side, so opposite corners never overlap; a
        // negative radius becomes 0 and gives a plain rectangle. For example, width 10, height 6
        // and radius 5 give r = 3.
        int r = Math.max(0, Math.min(radius, Math.min(width, height) / 2));
        // The middle band covers rows r through height - r; the loop fills the r rows at the top
        // and bottom.
        graphics.m_280509_(x, y + r, x + width, y + height - r, color);
        for (int row = 0; row < r; row++) {
            // Distance from the corner circle's centre to this row's middle gives the inset.
            double dy = r - row - 0.5D;
            // For example, with r = 4, row 0 has dy = 3.5 and sqrt(16 - 12.25) ≈ 1.94, which
            // rounds to 2, so the row is inset by 2 on each side.
            int inset = r - (int) Math.round(Math.sqrt(r * r - dy * dy));
            graphics.m_280509_(x + inset, y + row, x + width - inset, y + row + 1, color);
            graphics.m_280509_(x + inset, y + height - row - 1, x + width - inset, y + height - row, color);
        }
    }
}
