/*
 * Maps render layers to small integer ids and back: five fixed layers get ids 0 to 4, and later
 * entries of the layer list are matched by their list position, up to id 7. The regional checks
 * work on these ids, so a layer that id cannot place gets -1 and is never regional.
 */
package io.weltenor.client.terrain;

import java.util.List;

import net.minecraft.client.renderer.RenderType;

public final class TerrainLayerIds {
    private TerrainLayerIds() {
    }

    /**
     * Layers are compared by identity. Anything past the five fixed layers is found by its index
     * in the layer list, searched only at positions 5 to 7; any other layer yields -1.
     */
    public static int id(RenderType type) {
        if (type == RenderType.m_110451_()) {
            return 0;
        }
        if (type == RenderType.m_110457_()) {
            return 1;
        }
        if (type == RenderType.m_110463_()) {
            return 2;
        }
        if (type == RenderType.m_110466_()) {
            return 3;
        }
        if (type == RenderType.m_110503_()) {
            return 4;
        }
        List<RenderType> layers = RenderType.m_110506_();
        int limit = Math.min(layers.size(), 8);
        for (int i = 5; i < limit; i++) {
            if (layers.get(i) == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This is the inverse of id for 0 to 4. Other ids index the layer list directly, with null for
     * a negative or out-of-range id.
     */
    public static RenderType layer(int id) {
        return switch (id) {
            case 0 -> RenderType.m_110451_();
            case 1 -> RenderType.m_110457_();
            case 2 -> RenderType.m_110463_();
            case 3 -> RenderType.m_110466_();
            case 4 -> RenderType.m_110503_();
            default -> {
                List<RenderType> layers = RenderType.m_110506_();
                yield id >= 0 && id < layers.size() ? layers.get(id) : null;
            }
        };
    }

    /**
     * True when the layer list has at most eight entries, so every layer falls within the 0 to 7
     * range that id searches.
     */
    public static boolean supportedLayerSet() {
        return RenderType.m_110506_().size() <= 8;
    }

    public static boolean regional(RenderType type) {
        return regionalId(id(type));
    }

    public static boolean regionalId(int id) {
        // Translucent (id 3) is never regional.
        return id >= 0 && id < 8 && id != 3;
    }

    public static boolean translucent(RenderType type) {
        return type == RenderType.m_110466_();
    }
}
