/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final ModelManager modelManager;
    private final ModelBlockRenderer modelRenderer;

    public BlockRenderDispatcher(ModelManager modelManager, BlockColors blockColors) {
        this.modelManager = modelManager;
        // Only the model renderer is made; Minecraft's also builds a fluid renderer.
        this.modelRenderer = new ModelBlockRenderer(blockColors);
    }

    public ModelBlockRenderer m_110937_() {
        return getModelRenderer();
    }

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    public BakedModel m_110910_(BlockState state) {
        return modelManager.getBlockModel(state);
    }
}
