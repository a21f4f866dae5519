/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.renderer.blockentity;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.entity.BlockEntity;

/** The stand-in has no block entity renderers. */
public class BlockEntityRenderDispatcher {
    /** getRenderer. */
    @Nullable
    public <E extends BlockEntity> BlockEntityRenderer<E> m_112265_(E blockEntity) {
        return null;
    }
}
