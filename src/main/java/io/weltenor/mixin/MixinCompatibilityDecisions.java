/*
 * Decides whether a mixin may be applied: the two render-dispatcher mixins are skipped when either
 * flag is set, and every other mixin name passes.
 */
package io.weltenor.mixin;

public final class MixinCompatibilityDecisions
{
    static final String ENTITY_DISPATCHER_MIXIN = "io.weltenor.mixin.client.EntityRenderDispatcherMixin";
    static final String BLOCK_ENTITY_DISPATCHER_MIXIN = "io.weltenor.mixin.client.BlockEntityRenderDispatcherMixin";

    private MixinCompatibilityDecisions() {}

    public static boolean shouldApply(String mixinName, boolean hasEtf, boolean hasEmf)
    {
        return (!hasEtf && !hasEmf)
            || (!ENTITY_DISPATCHER_MIXIN.equals(mixinName) && !BLOCK_ENTITY_DISPATCHER_MIXIN.equals(mixinName));
    }
}
