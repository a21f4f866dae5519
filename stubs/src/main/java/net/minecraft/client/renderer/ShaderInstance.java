/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;

public class ShaderInstance {
    /** CHUNK_OFFSET. */
    public final Uniform f_173320_ = new Uniform();
}
