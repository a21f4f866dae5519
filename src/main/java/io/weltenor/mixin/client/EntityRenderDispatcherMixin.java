/*
 * Overwrites the entity render dispatcher's render check to add a distance cull ahead of the
 * entity renderer's own frustum test. When adaptive quality is on and the entity can be culled,
 * the cull radius shrinks as AdaptiveRenderController pressure rises. Entities beyond that radius
 * are not rendered, and all others fall through to the renderer's m_5523_ test.
 */
package io.weltenor.mixin.client;

import io.weltenor.client.AdaptiveQualitySettings;
import io.weltenor.client.AdaptiveRenderController;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.entity.PartEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin
{
    @Shadow public abstract <T extends Entity> EntityRenderer<? super T> m_114382_(T entity);

    /** Pressure-dependent distance culling for optional entities only; players, dragons,
     * part entities, named, dying and otherwise special entities are never distance-culled. */
    @Overwrite
    public <E extends Entity> boolean m_114397_(final E entity, final Frustum frustum, final double camX, final double camY, final double camZ)
    {
        if (AdaptiveQualitySettings.enabled() && weltenor$canCull(entity))
        {
            final int pressure = AdaptiveRenderController.pressure();
            // Radius tiers: pressure of 80 or more gives 48 blocks, 30 to 79 gives 64, and
            // anything below 30 gives 96.
            final double distance = pressure >= 80 ? 48.0D : pressure >= 30 ? 64.0D : 96.0D;
            final double dx = entity.m_20185_() - camX;
            final double dy = entity.m_20186_() - camY;
            final double dz = entity.m_20189_() - camZ;
            // Squared distances avoid a square root. At pressure 50, an entity offset (40, 0, 50)
            // from the camera gives 4,100, which exceeds 4,096, so it is culled.
            if (dx * dx + dy * dy + dz * dz > distance * distance)
                return false;
        }
        return this.m_114382_(entity).m_5523_(entity, frustum, camX, camY, camZ);
    }

    private static boolean weltenor$canCull(final Entity entity)
    {
        if (entity instanceof Player || entity instanceof EnderDragon || entity instanceof PartEntity<?> || entity.f_19811_)
            return false;
        final Minecraft minecraft = Minecraft.m_91087_();
        // The entity is also exempt when it equals minecraft.m_91288_() or the f_91076_ field, or
        // when minecraft.m_91314_(entity) or entity.m_8077_() is true.
        if (entity == minecraft.m_91288_() || entity == minecraft.f_91076_
            || minecraft.m_91314_(entity) || entity.m_8077_())
            return false;
        // A LivingEntity is exempt when m_21224_() is true; any non-living entity that reaches
        // this point may be culled.
        return !(entity instanceof LivingEntity living && living.m_21224_());
    }
}
