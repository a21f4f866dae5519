/*
 * Checks, in a JVM with no entity feature mod on the class path, that the loader agent constructs
 * the mod, that the background thread property gets its default from the processor count, and that
 * the mixin decision rule agrees with the mixins actually applied.
 */
package io.weltenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.weltenor.mixin.MixinCompatibilityDecisions;

import net.minecraftforge.fml.loading.LoaderAgent;
import net.minecraftforge.fml.loading.LoadingModList;

import org.junit.jupiter.api.Test;

/**
 * Mod load and mod compatibility as the loader agent runs them: this JVM has no entity feature mod on its class path.
 */
class ModLoadingTest {
    private static final String ENTITY_DISPATCHER_MIXIN = "io.weltenor.mixin.client.EntityRenderDispatcherMixin";

    @Test
    void loaderConstructsTheModAndDefaultsBackgroundThreads() {
        assertTrue(LoaderAgent.mods().stream().anyMatch(Weltenor.class::isInstance));
        assertTrue(LoadingModList.get().getModFileById(Weltenor.MOD_ID) != null);
        int processors = Runtime.getRuntime().availableProcessors();
        // Reserve steps from 1 to 2 to 4 cores, and at least one thread stays: 8 processors give
        // "6", 12 give "8", and 1 gives "1".
        int reserve = processors >= 12 ? 4 : processors >= 6 ? 2 : 1;
        assertEquals(Integer.toString(Math.max(1, processors - reserve)), System.getProperty("max.bg.threads"));
    }

    @Test
    void entityDispatcherMixinAppliesWithoutFeatureMods() throws Exception {
        // Loading the target class first makes the loader apply its mixins, so the applied list
        // can be checked afterwards.
        Class.forName("net.minecraft.client.renderer.entity.EntityRenderDispatcher");
        assertTrue(LoaderAgent.appliedMixins().contains(ENTITY_DISPATCHER_MIXIN));
    }

    @Test
    void onlyTheDispatcherMixinsDependOnFeatureMods() {
        // Only the flag pattern changes the result for the dispatcher mixins; the level renderer
        // mixin applies even with both flags set.
        assertTrue(MixinCompatibilityDecisions.shouldApply(ENTITY_DISPATCHER_MIXIN, false, false));
        assertFalse(MixinCompatibilityDecisions.shouldApply(ENTITY_DISPATCHER_MIXIN, false, true));
        assertFalse(MixinCompatibilityDecisions.shouldApply("io.weltenor.mixin.client.BlockEntityRenderDispatcherMixin", true, false));
        assertTrue(MixinCompatibilityDecisions.shouldApply("io.weltenor.mixin.client.LevelRendererMixin", true, true));
    }
}
