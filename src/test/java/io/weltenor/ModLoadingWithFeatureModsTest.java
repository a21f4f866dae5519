package io.weltenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraftforge.fml.loading.LoaderAgent;

import org.junit.jupiter.api.Test;

/**
 * Mod load and mod compatibility in a JVM started with -Dmax.bg.threads=5 and a mod of id entity_texture_features on
 * the class path.
 */
class ModLoadingWithFeatureModsTest {
    private static final String ENTITY_DISPATCHER_MIXIN = "io.weltenor.mixin.client.EntityRenderDispatcherMixin";

    @Test
    void explicitBackgroundThreadsSettingWins() {
        // The value given on the command line is kept rather than replaced by the computed
        // default.
        assertEquals("5", System.getProperty("max.bg.threads"));
    }

    @Test
    void entityDispatcherMixinIsSkippedWithFeatureMod() throws Exception {
        // Both classes are loaded so that the loader decides on each of their mixins before the
        // checks below.
        Class.forName("net.minecraft.client.renderer.entity.EntityRenderDispatcher");
        Class.forName("net.minecraft.client.renderer.LevelRenderer");
        assertTrue(LoaderAgent.appliedMixins().contains("io.weltenor.mixin.client.LevelRendererMixin"));
        assertFalse(LoaderAgent.appliedMixins().contains(ENTITY_DISPATCHER_MIXIN));
    }
}
