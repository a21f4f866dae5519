/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.renderer;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

public class RenderType {
    private static final RenderType SOLID = new RenderType("solid");
    private static final RenderType CUTOUT_MIPPED = new RenderType("cutout_mipped");
    private static final RenderType CUTOUT = new RenderType("cutout");
    private static final RenderType TRANSLUCENT = new RenderType("translucent");
    private static final RenderType TRIPWIRE = new RenderType("tripwire");
    /**
     * All five layers share this one shader; Minecraft gives each chunk layer its own.
     */
    private static final ShaderInstance CHUNK_SHADER = new ShaderInstance();
    private static final List<RenderType> CHUNK_BUFFER_LAYERS = ImmutableList.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT, TRIPWIRE);

    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType m_110451_() {
        return SOLID;
    }

    public static RenderType m_110457_() {
        return CUTOUT_MIPPED;
    }

    public static RenderType m_110463_() {
        return CUTOUT;
    }

    public static RenderType m_110466_() {
        return TRANSLUCENT;
    }

    public static RenderType m_110503_() {
        return TRIPWIRE;
    }

    public static List<RenderType> m_110506_() {
        return CHUNK_BUFFER_LAYERS;
    }

    /** setupRenderState: binds the chunk shader (the stand-in's keeps only its uniforms). */
    public void m_110185_() {
        RenderSystem.setShader(() -> CHUNK_SHADER);
    }

    /** clearRenderState. */
    public void m_110188_() {
        // Minecraft leaves the shader bound on clearing; this unsets it.
        RenderSystem.setShader(() -> null);
    }

    @Override
    public String toString() {
        return name;
    }
}
