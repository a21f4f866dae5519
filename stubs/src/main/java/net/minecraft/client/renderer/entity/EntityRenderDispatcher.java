/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private final EntityRenderer<Entity> renderer = new EntityRenderer<>();

    /** getRenderer: one plain renderer serves every entity type. */
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        return renderer;
    }

    /** shouldRender. */
    public <E extends Entity> boolean m_114397_(E entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        return m_114382_(entity).m_5523_(entity, frustum, cameraX, cameraY, cameraZ);
    }
}
