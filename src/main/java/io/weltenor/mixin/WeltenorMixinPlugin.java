/*
 * Mixin config plugin that sets a background thread count system property on load, unless one is
 * already set. It also decides whether to apply the two render-dispatcher mixins by checking
 * Forge's loading mod list for the two mod ids held in the constants. Every other hook is empty or
 * returns null.
 */
package io.weltenor.mixin;

import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class WeltenorMixinPlugin implements IMixinConfigPlugin
{
    private static final String ETF_MOD_ID = "entity_texture_features";
    private static final String EMF_MOD_ID = "entity_model_features";

    @Override
    public void onLoad(final String mixinPackage)
    {
        // A value that is already set is left untouched.
        if (System.getProperty("max.bg.threads") == null)
        {
            final int processors = Runtime.getRuntime().availableProcessors();
            // Some cores are reserved for other work: 16 processors reserve 4, leaving 12 threads;
            // 8 reserve 2, leaving 6; 4 reserve 1, leaving 3. Math.max keeps at least 1 thread on
            // a single processor.
            final int reserve = processors >= 12 ? 4 : processors >= 6 ? 2 : 1;
            System.setProperty("max.bg.threads", Integer.toString(Math.max(1, processors - reserve)));
        }
    }

    @Override
    public String getRefMapperConfig() { return null; }

    @Override
    public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName)
    {
        // Any other mixin name is applied at once, without reading the mod list.
        if (!MixinCompatibilityDecisions.ENTITY_DISPATCHER_MIXIN.equals(mixinClassName)
            && !MixinCompatibilityDecisions.BLOCK_ENTITY_DISPATCHER_MIXIN.equals(mixinClassName))
            return true;
        final LoadingModList mods = LoadingModList.get();
        // Without a mod list the presence of the two mods cannot be checked, so the mixin is
        // applied.
        if (mods == null)
            return true;
        final boolean hasEtf = mods.getModFileById(ETF_MOD_ID) != null;
        final boolean hasEmf = mods.getModFileById(EMF_MOD_ID) != null;
        return MixinCompatibilityDecisions.shouldApply(mixinClassName, hasEtf, hasEmf);
    }

    @Override
    public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {}

    @Override
    public List<String> getMixins() { return null; }

    @Override
    public void preApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {}

    @Override
    public void postApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {}
}
