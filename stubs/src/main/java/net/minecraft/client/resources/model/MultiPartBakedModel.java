/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** The quads of every part whose selector matches the state. */
public class MultiPartBakedModel implements BakedModel {
    private final List<Map.Entry<Predicate<BlockState>, BakedModel>> selectors;

    public MultiPartBakedModel(List<Map.Entry<Predicate<BlockState>, BakedModel>> selectors) {
        this.selectors = selectors;
    }

    @Override
    public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction direction, RandomSource random) {
        List<BakedQuad> quads = new ArrayList<>();
        for (Map.Entry<Predicate<BlockState>, BakedModel> selector : selectors) {
            if (state != null && selector.getKey().test(state)) {
                // Parts share the caller's random here; the game gives each matching part a new
                // random from one drawn seed.
                quads.addAll(selector.getValue().m_213637_(state, direction, random));
            }
        }
        return quads;
    }
}
