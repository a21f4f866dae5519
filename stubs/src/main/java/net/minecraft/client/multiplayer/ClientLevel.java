/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A client level of sectionsX x sectionsY x sectionsZ sections from the origin, drawn by a level renderer. */
public class ClientLevel extends Level {
    public final int sectionsX;
    public final int sectionsY;
    public final int sectionsZ;
    private final LevelRenderer levelRenderer;

    public ClientLevel(LevelRenderer levelRenderer, int sectionsX, int sectionsY, int sectionsZ) {
        this.levelRenderer = levelRenderer;
        this.sectionsX = sectionsX;
        this.sectionsY = sectionsY;
        this.sectionsZ = sectionsZ;
    }

    /** sendBlockUpdated. */
    @Override
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // The level is never passed on, where the game's block-changed call receives it.
        levelRenderer.setBlockDirty(pos, (flags & 8) != 0);
    }
}
